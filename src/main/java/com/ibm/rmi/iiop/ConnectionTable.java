package com.ibm.rmi.iiop;

/**
 * The open connections of an ORB, by host and port.
 */
public class ConnectionTable
{
    private final java.util.Map connections = new java.util.concurrent.ConcurrentHashMap();

    public java.util.Collection getConnections()
    {
        return connections.values();
    }
}
