package com.ibm.CORBA.iiop;

public abstract class CDROutputStream extends com.ibm.rmi.iiop.CDRWriter
{
    public abstract void putEndian();

    public abstract byte[] toByteArray();

    public abstract void releaseBuffer();
}
