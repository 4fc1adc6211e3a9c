package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * An "IOR:" string or an IOR already read.
 */
public class IorURL implements com.ibm.CORBA.iiop.ObjectURL
{
    protected final String url;
    protected IOR ior;

    public IorURL(String url)
    {
        this.url = url;
    }

    public IorURL(IOR ior, ORB orb)
    {
        this.url = null;
        this.ior = ior;
    }

    public boolean isIOR()
    {
        return true;
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("resolve", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
