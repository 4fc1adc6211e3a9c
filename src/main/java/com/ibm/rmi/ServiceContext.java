/*
 * Pairs a service context id with its data bytes, both fixed at construction and returned as
 * stored.
 */
package com.ibm.rmi;

public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext
{
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    public int getId()
    {
        return id;
    }

    public byte[] getData()
    {
        return data;
    }
}
