package com.ibm.CORBA.iiop;

/**
 * The ORB class that applications name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    /**
     * Makes this ORB answer the INIT key with get and list (connected at the first request).
     */
    public void createBootstrapServer(Object unused)
    {
        publishINSService("INIT", initialReferenceClient.bootstrapServant());
    }
}
