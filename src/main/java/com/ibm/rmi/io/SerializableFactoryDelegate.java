package com.ibm.rmi.io;

/**
 * Allocates Serializable instances for the deep copy as deserialization does.
 */
public class SerializableFactoryDelegate
{
    public SerializableFactoryDelegate(Object owner)
    {
    }

    public Object createSerializable(Class clz, ObjectStreamClass desc) throws Exception
    {
        return desc.newInstance();
    }
}
