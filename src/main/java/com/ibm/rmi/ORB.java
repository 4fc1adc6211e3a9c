package com.ibm.rmi;

import com.ibm.CORBA.transport.Transport;

/**
 * Base of the ORB classes: transport access, interoperability settings, shutdown and destroy.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    protected Interop interop = new Interop(this);

    protected ORB()
    {
    }

    public abstract Transport getTransport();

    protected abstract void setTransportMode();

    public Interop getInterop()
    {
        return interop;
    }
}
