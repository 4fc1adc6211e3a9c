package com.ibm.rmi.util;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

/**
 * The javax.rmi.CORBA.Stub delegate, one per stub: hash and equality by the remote object (_hash,
 * _is_equivalent), the stub's class and IOR as its string, connect, and the IOR in serialization.
 */
public class StubDelegate implements javax.rmi.CORBA.StubDelegate
{
    /** The IOR of a stub read back from a stream. */
    private String ior;

    public int hashCode(Stub self)
    {
        return self._hash(Integer.MAX_VALUE);
    }

    public boolean equals(Stub self, Object obj)
    {
        return obj instanceof Stub && self._is_equivalent((Stub) obj);
    }

    public String toString(Stub self)
    {
        return self.getClass().getName() + ":" + self._orb().object_to_string(self);
    }

    /**
     * Accepts a stub connected to orb; one with no delegate is connected only when it was read back
     * from a stream (there is no tie registry to find its object by).
     */
    public void connect(Stub self, org.omg.CORBA.ORB orb) throws RemoteException
    {
        try
        {
            if (self._get_delegate().orb(self) != orb)
                throw new RemoteException("the stub is connected to another ORB");
        }
        catch (org.omg.CORBA.BAD_OPERATION ex)
        {
            if (ior == null)
                throw new RemoteException("the stub has no delegate");
            self._set_delegate(((org.omg.CORBA.portable.ObjectImpl) orb.string_to_object(ior))._get_delegate());
        }
    }

    public void readObject(Stub self, java.io.ObjectInputStream s) throws java.io.IOException
    {
        ior = s.readUTF();
    }

    public void writeObject(Stub self, java.io.ObjectOutputStream s) throws java.io.IOException
    {
        s.writeUTF(self._orb().object_to_string(self));
    }
}
