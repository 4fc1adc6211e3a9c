package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.util.IdentityHashMap;

/**
 * Copies one level's fields of a serializable object.
 */
public class DeepCopier
{
    public static DeepCopier getInstance(boolean useORB)
    {
        return new DeepCopier();
    }

    public Object performDeepCopy(Object src, Object dest, ClassLoader loader, org.omg.CORBA.ORB orb, IdentityHashMap copies,
            Class clz, ObjectStreamClass srcDesc, ObjectStreamClass destDesc) throws ClassNotFoundException
    {
        return dest;
    }
}
