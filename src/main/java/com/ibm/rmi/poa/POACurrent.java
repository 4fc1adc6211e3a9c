package com.ibm.rmi.poa;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * The "POACurrent" initial reference: the POA and object id of the request this thread serves.
 */
public class POACurrent extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.Current
{
    // {POA, object id, servant} of the current request, or null
    private static final ThreadLocal calls = new ThreadLocal();

    static Object[] context()
    {
        return (Object[]) calls.get();
    }

    static Object[] set(Object[] context)
    {
        Object[] prev = context();
        calls.set(context);
        return prev;
    }

    private static Object[] current() throws NoContext
    {
        Object[] c = context();
        if (c == null)
            throw new NoContext();
        return c;
    }

    public POA get_POA() throws NoContext
    {
        return (POA) current()[0];
    }

    public byte[] get_object_id() throws NoContext
    {
        return ((byte[]) current()[1]).clone();
    }
}
