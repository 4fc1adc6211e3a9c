package com.ibm.rmi.util;

/**
 * Passes CORBA objects of collocated calls by reference.
 */
public final class ProxyUtil
{
    private ProxyUtil()
    {
    }

    /**
     * Returns the object itself, connected to the ORB first when it is a servant without a delegate.
     */
    public static Object copyCORBAObject(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class target) throws Exception
    {
        if (obj instanceof org.omg.CORBA.portable.ObjectImpl && !(obj instanceof javax.rmi.CORBA.Stub)) {
            try {
                ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate();
            }
            catch (org.omg.CORBA.BAD_OPERATION e) {
                orb.connect((org.omg.CORBA.Object)obj);
            }
        }
        return obj;
    }
}
