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

    /**
     * The IDL mapping's DefaultFactory of the class named by a repository id
     * (IDL: ids as the CDR reader maps them, or RMI:a.b.C:hash); MARSHAL when there is none.
     */
    public static org.omg.CORBA.portable.ValueFactory getFactory(Object clz, Object codebase, Object orb, String repositoryId)
    {
        try {
            String name = repositoryId.startsWith("RMI:") ? repositoryId.substring(4, repositoryId.indexOf(':', 4))
                    : com.ibm.rmi.iiop.CDRReader.className(repositoryId);
            return (org.omg.CORBA.portable.ValueFactory) javax.rmi.CORBA.Util.loadClass(name + "DefaultFactory", null, null)
                    .getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
        }
        throw new org.omg.CORBA.MARSHAL("no value factory for " + repositoryId, 1229123845, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public static void purgeStubForTie(org.omg.CORBA.Object tie)
    {
    }
}
