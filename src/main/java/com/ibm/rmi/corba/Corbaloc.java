package com.ibm.rmi.corba;

/**
 * corbaloc:iiop:[version@]host[:port]/key and corbaloc:rir:/name.
 */
public class Corbaloc implements com.ibm.CORBA.iiop.ObjectURL
{
    protected final String url;

    public Corbaloc(String url)
    {
        this.url = url;
    }

    public boolean isIOR()
    {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("resolve", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
