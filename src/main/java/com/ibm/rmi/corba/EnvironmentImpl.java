package com.ibm.rmi.corba;

public class EnvironmentImpl extends org.omg.CORBA.Environment
{
    public EnvironmentImpl()
    {
    }

    public void clear()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("clear", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public java.lang.Exception exception()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("exception", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void exception(java.lang.Exception a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("exception", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
