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
     * (IDL:a/b/C:1.0 or RMI:a.b.C:hash); MARSHAL when there is none.
     */
    public static org.omg.CORBA.portable.ValueFactory getFactory(Object clz, Object codebase, Object orb, String repositoryId)
    {
        String name = repositoryId;
        if (name != null && (name.startsWith("IDL:") || name.startsWith("RMI:")) && name.indexOf(':', 4) > 0) {
            name = name.substring(4, name.indexOf(':', 4));
            if (repositoryId.startsWith("IDL:")) {
                name = name.replace('/', '.');
                if (name.startsWith("omg.org."))
                    name = "org.omg." + name.substring(8);
            }
            try {
                return (org.omg.CORBA.portable.ValueFactory) javax.rmi.CORBA.Util.loadClass(name + "DefaultFactory", null, null)
                        .getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
            }
        }
        throw new org.omg.CORBA.MARSHAL("no value factory for " + repositoryId, 1229123845, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public static void purgeStubForTie(org.omg.CORBA.Object tie)
    {
    }
}
