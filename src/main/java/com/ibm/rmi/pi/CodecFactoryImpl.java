package com.ibm.rmi.pi;

public class CodecFactoryImpl extends org.omg.CORBA.LocalObject
{
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }
}
