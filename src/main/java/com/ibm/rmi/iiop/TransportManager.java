/*
 * Wraps a pluggable transport, forwarding init, server profile lookup and shutdown to it, and
 * keeps one cached connection per host and port in a table it owns. setTransport has to be called
 * before initTransports, getServerIIOPProfile or getConnection, because those use the transport
 * field without checking it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.Transport;

/**
 * Delegates to the plugin transport and owns the connection table.
 */
public class TransportManager implements Transport
{
    protected Transport transport;
    private final ConnectionTable connectionTable = new ConnectionTable();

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

    /**
     * The open connection to the profile's host and port, made on first use.
     */
    public Connection getConnection(Profile profile)
    {
        // Connections are keyed by host and port only, e.g. host "a" and port 900 give "a:900", so
        // profiles that differ in nothing else share one connection.
        String key = profile.getHost() + ":" + profile.getPort();
        // Holding the table's lock across the lookup and the put stops two threads from both
        // opening a connection for one key; the transport call runs under this lock.
        synchronized (connectionTable)
        {
            Connection c = connectionTable.get(key);
            // A cached connection that has closed is replaced rather than returned.
            if (c == null || c.isClosed())
            {
                c = transport.getConnection(profile);
                connectionTable.put(key, c);
            }
            return c;
        }
    }

    public void shutdown()
    {
        if (transport != null)
            transport.shutdown();
        // The table is closed even when no transport was ever set.
        connectionTable.closeAll();
    }
}
