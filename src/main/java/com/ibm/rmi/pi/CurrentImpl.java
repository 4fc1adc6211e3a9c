package com.ibm.rmi.pi;

public class CurrentImpl extends org.omg.CORBA.LocalObject
{
    private final com.ibm.rmi.corba.ORB orb;

    public CurrentImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }
}
