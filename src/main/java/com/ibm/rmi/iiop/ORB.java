package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.rmi.ClientGIOP;

/**
 * The IIOP ORB: owns the transport manager and the client GIOP, and makes the CDR streams.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    protected TransportManager transportManager;
    protected ClientGIOP clientGIOP;

    protected ORB()
    {
        super();
    }

    public com.ibm.CORBA.transport.Transport getTransport()
    {
        if (transportManager == null)
            transportManager = new TransportManager(this);
        return transportManager;
    }

    protected synchronized ClientGIOP getClientGIOP()
    {
        if (clientGIOP == null)
            clientGIOP = new ClientGIOP(this);
        return clientGIOP;
    }

    /**
     * In channel framework mode the IIOP channel plugin's transport becomes the ORB's transport.
     */
    protected void setTransportMode()
    {
        if (useCFW())
            setTransport(((com.ibm.CORBA.channel.IIOPChannelPlugin) getPlugin(
                    com.ibm.CORBA.channel.IIOPChannelPlugin.class.getName())).getTransport());
    }

    /**
     * SHUTDOWN, stop POA managers, transport, thread pool and socket timer, wake run(), INACTIVE.
     */
    public void shutdown(boolean waitForCompletion)
    {
        synchronized (shutdownObj)
        {
            if (checkState(true) >= SHUTDOWN)
                return;
            setState(SHUTDOWN);
        }
        deactivatePOAManagers(waitForCompletion);
        getTransport().shutdown();
        if (useWorkQueue())
            getThreadPool().cleanup();
        if (getSocketTimer() != null)
            getSocketTimer().interrupt();
        synchronized (shutdownObj)
        {
            shutdownObj.notifyAll();
            setState(INACTIVE);
        }
    }

    /**
     * Shutdown hook for the POA: deactivates the POA managers.
     */
    protected void deactivatePOAManagers(boolean waitForCompletion)
    {
    }

    public void destroy()
    {
        shutdown(true);
        setState(DESTROYED);
    }

    /** Public for the ORBInitInfo of com.ibm.rmi.pi. */
    public String[] getArguments()
    {
        return super.getArguments();
    }

    public String getORBId()
    {
        return super.getORBId();
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName
    {
        super.register_initial_reference(id, obj);
    }

    protected CDRInputStream newInputStream(byte[] buf, int size)
    {
        return newInputStream(buf, size, false, getCharEncoding(), getWCharEncoding());
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, int charEncoding, int wcharEncoding)
    {
        return newInputStream(buf, size, false, charEncoding, wcharEncoding);
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian)
    {
        return newInputStream(buf, size, littleEndian, getCharEncoding(), getWCharEncoding());
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian, int charEncoding, int wcharEncoding)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("newInputStream", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    protected CDROutputStream newOutputStream()
    {
        return newOutputStream(getCharEncoding(), getWCharEncoding());
    }

    protected CDROutputStream newOutputStream(int charEncoding, int wcharEncoding)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("newOutputStream", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    protected IIOPOutputStream newOutputStream(Connection connection)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("newOutputStream", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
