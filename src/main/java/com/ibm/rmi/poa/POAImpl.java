package com.ibm.rmi.poa;

public class POAImpl extends org.omg.CORBA.LocalObject
{
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) throws Exception
    {
        return new POAImpl();
    }

    public void initializeTemplateProfile()
    {
    }
}
