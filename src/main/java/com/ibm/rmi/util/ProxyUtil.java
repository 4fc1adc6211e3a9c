package com.ibm.rmi.util;

public final class ProxyUtil
{
    private ProxyUtil()
    {
    }

    public static Object copyCORBAObject(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class target) throws Exception
    {
        return obj;
    }
}
