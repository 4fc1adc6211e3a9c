package com.ibm.org.omg.SendingContext;

/**
 * Serves the code base operations over IIOP.
 */
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl
{
    private static final String[] IDS = { "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0" };
    private final com.ibm.rmi.io.FVDCodeBaseImpl target;

    public CodeBase_Tie(com.ibm.rmi.io.FVDCodeBaseImpl target)
    {
        this.target = target;
    }

    public String[] _ids()
    {
        return IDS.clone();
    }
}
