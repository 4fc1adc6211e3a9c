package com.ibm.rmi.util;

public final class Utility
{
    private Utility()
    {
    }

    /**
     * Remote objects of collocated calls are passed by reference; CORBA ones are connected to the ORB.
     */
    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class target, boolean convertToStub) throws Exception
    {
        return obj instanceof org.omg.CORBA.Object ? ProxyUtil.copyCORBAObject(obj, orb, loader, target) : obj;
    }

    public static org.omg.CORBA.portable.ValueFactory getFactory(Object clz, Object codebase, Object orb, String repositoryId)
    {
        throw new org.omg.CORBA.MARSHAL("no value factory for " + repositoryId, 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public static void purgeStubForTie(org.omg.CORBA.Object tie)
    {
    }
}
