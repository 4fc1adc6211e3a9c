package com.ibm.rmi.iiop;

/**
 * The stub an IOR turns into: its type id and a ClientDelegate.
 */
public class GenericStub extends org.omg.CORBA.portable.ObjectImpl
{
    private final String[] ids;

    public GenericStub(com.ibm.CORBA.iiop.IOR ior, ORB orb)
    {
        String id = ior.getTypeId();
        ids = id == null || id.length() == 0 ? new String[0] : new String[] { id };
        _set_delegate(new ClientDelegate(orb, ior));
    }

    public String[] _ids()
    {
        return ids.clone();
    }
}
