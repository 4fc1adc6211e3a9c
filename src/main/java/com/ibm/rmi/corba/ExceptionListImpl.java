package com.ibm.rmi.corba;

public class ExceptionListImpl extends org.omg.CORBA.ExceptionList
{
    public ExceptionListImpl()
    {
    }

    public void add(org.omg.CORBA.TypeCode a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("add", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void remove(int a0) throws org.omg.CORBA.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("remove", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int count()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("count", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode item(int a0) throws org.omg.CORBA.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("item", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
