package com.ibm.rmi.corba;

public class NamedValueImpl extends org.omg.CORBA.NamedValue
{
    public NamedValueImpl(ORB orb, String name, org.omg.CORBA.Any value, int flags)
    {
    }

    public java.lang.String name()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("name", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Any value()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("value", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int flags()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("flags", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
