package com.ibm.CORBA.iiop;

/**
 * Server subcontract 0 (connect) and 1 (register with a UserKey).
 */
public class ServerDelegate implements ServerSubcontract
{
    protected final ORB orb;
    protected final int id;

    public ServerDelegate(ORB orb, int id)
    {
        this.orb = orb;
        this.id = id;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) throws Exception
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("createObjref", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.portable.OutputStream dispatch(ObjectKey key, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("dispatch", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * Invokes an operation on a servant: _is_a, _non_existent and _interface from its ids,
     * the rest through its InvokeHandler.
     */
    public static org.omg.CORBA.portable.OutputStream invoke(Object servant, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("invoke", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object obj) throws Exception
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("destroyObjref", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
