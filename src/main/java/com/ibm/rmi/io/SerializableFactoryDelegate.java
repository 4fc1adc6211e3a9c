package com.ibm.rmi.io;

public class SerializableFactoryDelegate
{
    public SerializableFactoryDelegate(Object owner)
    {
    }

    public Object createSerializable(Class clz, ObjectStreamClass desc) throws Exception
    {
        return null;
    }
}
