package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;

/**
 * Copies one level's serializable fields of an object into the level of the same name of its copy.
 */
public class DeepCopier
{
    private static final DeepCopier INSTANCE = new DeepCopier();

    public static DeepCopier getInstance(boolean useVM)
    {
        return INSTANCE;
    }

    /**
     * Primitives are copied as they are, objects through FastPathForCollocated.deepCopy. Fields
     * missing on the destination level are skipped.
     */
    public Object performDeepCopy(Object src, Object dest, ClassLoader loader, org.omg.CORBA.ORB orb, IdentityHashMap copies,
            Class clz, ObjectStreamClass srcDesc, ObjectStreamClass destDesc) throws ClassNotFoundException, IllegalAccessException
    {
        Field[] from = srcDesc.getFields();
        for (int i = 0; i < from.length; i++) {
            Field f = from[i];
            Field t = f == null ? null : srcDesc == destDesc ? f : destDesc.getField(f.getName());
            // An empty HashMap takes its threshold as the table size, which must be a power of two;
            // HashMap's own readObject ignores it as well.
            if (t == null || t.getDeclaringClass() == java.util.HashMap.class && t.getName().equals("threshold"))
                continue;
            Object value = f.get(src);
            if (!t.getType().isPrimitive())
                value = FastPathForCollocated.deepCopy(value, loader, orb, copies, t.getType(), false);
            t.set(dest, value);
        }
        return dest;
    }
}
