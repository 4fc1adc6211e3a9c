package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.Transport;

/**
 * Delegates to the plugin transport and owns the connection table.
 */
public class TransportManager implements Transport
{
    protected final ORB orb;
    protected Transport transport;
    private final ConnectionTable connectionTable = new ConnectionTable();

    public TransportManager(ORB orb)
    {
        this.orb = orb;
    }

    public void setTransport(Transport transport)
    {
        this.transport = transport;
    }

    public Transport getPluginTransport()
    {
        return transport;
    }

    public ConnectionTable getConnectionTable()
    {
        return connectionTable;
    }

    public void initTransports()
    {
        transport.initTransports();
    }

    public Profile getServerIIOPProfile()
    {
        return transport.getServerIIOPProfile();
    }

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    public Connection getConnection(Profile profile)
    {
        return transport.getConnection(profile);
    }

    public void shutdown()
    {
        if (transport != null)
            transport.shutdown();
    }
}
