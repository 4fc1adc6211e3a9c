package com.ibm.rmi.io;

public class ExternalizableFactory
{
    public ExternalizableFactory(Object owner)
    {
    }

    public Object allocateNewExternalizableObject(Class clz, ObjectStreamClass desc) throws Exception
    {
        return clz.getDeclaredConstructor().newInstance();
    }
}
