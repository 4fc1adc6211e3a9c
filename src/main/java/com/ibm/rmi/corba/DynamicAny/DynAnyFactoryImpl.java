package com.ibm.rmi.corba.DynamicAny;

/**
 * The DynAnyFactory initial reference.
 */
public class DynAnyFactoryImpl extends org.omg.CORBA.LocalObject
{
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }
}
