package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.io.ObjectStreamField;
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
     * Fields missing on the destination level are skipped.
     */
    public Object performDeepCopy(Object src, Object dest, ClassLoader loader, org.omg.CORBA.ORB orb, IdentityHashMap copies,
            Class clz, ObjectStreamClass srcDesc, ObjectStreamClass destDesc) throws ClassNotFoundException
    {
        ObjectStreamField[] from = srcDesc.getStreamFields(), to = destDesc.getStreamFields();
        for (int i = 0; i < from.length; i++) {
            int j = srcDesc == destDesc ? i : destDesc.fieldIndex(from[i].getName());
            // An empty HashMap takes its threshold as the table size, which must be a power of two;
            // HashMap's own readObject ignores it as well.
            if (!srcDesc.hasField(i) || j < 0
                || srcDesc.forClass() == java.util.HashMap.class && to[j].getName().equals("threshold"))
                continue;
            Object value = srcDesc.getValue(src, i);
            if (!to[j].isPrimitive())
                value = FastPathForCollocated.deepCopy(value, loader, orb, copies, to[j].getType(), false);
            destDesc.setValue(dest, j, value);
        }
        return dest;
    }
}
