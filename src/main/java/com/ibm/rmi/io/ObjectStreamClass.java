package com.ibm.rmi.io;

import java.lang.reflect.Method;

/**
 * Describes a serializable class: fields, hook methods, serialVersionUID.
 */
public class ObjectStreamClass
{
    public static ObjectStreamClass lookup(Class clz, short major, short minor) throws Exception { return null; }
    public Class forClass() { return null; }
    public Class getType() { return null; }
    public String getName() { return null; }
    public ObjectStreamClass getSuperclass() { return null; }
    public long getSerialVersionUID(boolean computed) { return 0; }
    public boolean isSerializable() { return false; }
    public boolean isExternalizable() { return false; }
    public boolean isCustomMarshaled() { return false; }
    public boolean hasWriteReplace() { return false; }
    public boolean hasReadResolve() { return false; }
    public boolean hasWriteObjectMethod() { return false; }
    public boolean hasReadObjectMethod() { return false; }
    public Method getWriteReplaceMethod() { return null; }
    public Method getReadResolveMethod() { return null; }
    public Method getWriteObjectMethod() { return null; }
    public Method getReadObjectMethod() { return null; }
    public Method getWriteExternalMethod() { return null; }
    public Method getReadExternalMethod() { return null; }
}
