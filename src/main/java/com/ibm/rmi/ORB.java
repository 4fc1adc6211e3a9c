package com.ibm.rmi;

import com.ibm.CORBA.transport.Transport;

/**
 * Base of the ORB classes: transport access, interoperability settings, shutdown and destroy.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    protected Interop interop = new Interop(this);

    public abstract Transport getTransport();

    protected abstract void setTransportMode();

    /**
     * Gives a POA servant the root POA's servant delegate.
     */
    public void set_delegate(Object servant)
    {
        try
        {
            ((org.omg.PortableServer.Servant) servant)._set_delegate(
                (org.omg.PortableServer.portable.Delegate) resolve_initial_references("RootPOA"));
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName e)
        {
            throw new org.omg.CORBA.OBJ_ADAPTER(e.toString(), 0x4f4d0000 | 2, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public Interop getInterop()
    {
        return interop;
    }
}
