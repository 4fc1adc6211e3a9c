/*
 * The IIOP ORB creates its transport manager and client GIOP on first use and shuts down in a
 * fixed order. The order is: mark the state, shut the root POA, optionally wait for requests in
 * progress, stop the transport, thread pool and socket timer, then wake the waiters. It also makes
 * the CDR streams, filling in big-endian and the ORB's code sets where a caller leaves them out.
 * Several base-class accessors are made public here for the transport, subcontract and interceptor
 * classes.
 */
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

    /**
     * The manager is created on the first call and reused on later calls.
     */
    public com.ibm.CORBA.transport.Transport getTransport()
    {
        if (transportManager == null)
            transportManager = new TransportManager();
        return transportManager;
    }

    /**
     * Synchronized so that concurrent callers share a single ClientGIOP.
     */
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

    public void shutdown(boolean waitForCompletion)
    {
        // The table is taken before the lock because its serving mark and request count are needed
        // both inside and after it.
        ConnectionTable table = ((TransportManager) getTransport()).getConnectionTable();
        synchronized (shutdownObj)
        {
            // A second call, or a call after destroy, returns at once.
            if (checkState(true) >= SHUTDOWN)
                return;
            // A thread that is serving a request would wait in awaitRequests for its own reply,
            // which it can never send. That is why this case is refused.
            if (waitForCompletion && table.serving.get() != null)
                throw new org.omg.CORBA.BAD_INV_ORDER("shutdown(true) in a request", 0x4f4d0003,
                        org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            setState(SHUTDOWN);
        }
        Object root = getSubcontractRegistry().getServerSubcontract(2);
        if (root instanceof com.ibm.rmi.poa.POAImpl)
            ((com.ibm.rmi.poa.POAImpl) root).shutdown(waitForCompletion);
        // Blocks until every received request has been counted as answered, so the count drops to
        // zero.
        if (waitForCompletion)
            table.awaitRequests();
        // Stopping the transport only after the wait lets pending replies still go out.
        getTransport().shutdown();
        if (useWorkQueue())
            getThreadPool().cleanup();
        if (getSocketTimer() != null)
            getSocketTimer().interrupt();
        // Wakes any threads waiting on shutdownObj now that shutdown is finished.
        synchronized (shutdownObj)
        {
            shutdownObj.notifyAll();
            setState(INACTIVE);
        }
    }

    public void destroy()
    {
        // destroy always waits for requests in progress before marking the ORB destroyed.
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

    public int getServerId()
    {
        return super.getServerId();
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

    /**
     * Every shorter overload ends here with the defaults filled in.
     */
    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian, int charEncoding, int wcharEncoding)
    {
        return new CDRInputStream(this, buf, size, littleEndian, charEncoding, wcharEncoding);
    }

    protected CDROutputStream newOutputStream()
    {
        return newOutputStream(getCharEncoding(), getWCharEncoding());
    }

    protected CDROutputStream newOutputStream(int charEncoding, int wcharEncoding)
    {
        return new CDROutputStream(this, charEncoding, wcharEncoding);
    }

    protected IIOPOutputStream newOutputStream(Connection connection)
    {
        return new IIOPOutputStream(this, connection);
    }

    // Made public for the transport and subcontract classes
    public int getSocketQueueDepth()
    {
        return super.getSocketQueueDepth();
    }

    public int getBufferSize()
    {
        return super.getBufferSize();
    }

    public com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx()
    {
        return super.getPartnerServiceCtx();
    }

    public com.ibm.CORBA.iiop.IOR getServantIOR(com.ibm.CORBA.iiop.PartnerVersion partner)
    {
        return super.getServantIOR(partner);
    }

    public com.ibm.CORBA.iiop.ObjectResolver getObjectResolver()
    {
        return super.getObjectResolver();
    }
}
