package com.ibm.rmi.io;

/**
 * Allocates Externalizable instances through their public no-arg constructor.
 */
public class ExternalizableFactory
{
    public ExternalizableFactory(Object owner)
    {
    }

    public Object allocateNewExternalizableObject(Class clz, ObjectStreamClass desc) throws Exception
    {
        return desc.newInstance();
    }
}
