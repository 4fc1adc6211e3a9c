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

    /**
     * A stub for the IOR; null for the null reference.
     */
    public org.omg.CORBA.Object resolve(ORB orb)
    {
        if (ior == null)
            ior = com.ibm.rmi.IOR.parse(orb, url);
        return ior.isNull() ? null : new com.ibm.rmi.iiop.GenericStub(ior, (com.ibm.rmi.iiop.ORB) orb);
    }
}
