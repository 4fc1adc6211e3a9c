package com.ibm.rmi.iiop;

/**
 * The open connections of an ORB: outbound ones by "host:port", inbound ones by themselves.
 */
public class ConnectionTable
{
    private final java.util.Map connections = new java.util.concurrent.ConcurrentHashMap();
    /** Set on the threads that serve a request of this ORB. */
    final ThreadLocal serving = new ThreadLocal();
    private int requests;

    /** Counts the requests received (1) and answered (-1). */
    synchronized void count(int n)
    {
        requests += n;
        notifyAll();
    }

    /** Waits until the requests received have been answered. */
    synchronized void awaitRequests()
    {
        try
        {
            while (requests > 0)
                wait();
        }
        catch (InterruptedException ex)
        {
        }
    }

    public java.util.Collection getConnections()
    {
        return connections.values();
    }

    public Connection get(Object key)
    {
        return (Connection) connections.get(key);
    }

    public void put(Object key, Connection connection)
    {
        connections.put(key, connection);
    }

    public void remove(Connection connection)
    {
        connections.values().remove(connection);
    }

    /**
     * Closes every connection, telling the clients of inbound ones with CloseConnection.
     */
    public void closeAll()
    {
        for (Object o : connections.entrySet().toArray())
        {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            Connection c = (Connection) e.getValue();
            try
            {
                if (e.getKey() == c)
                    c.send(GIOPMessage.header((byte) 0, GIOPMessage.CLOSE_CONNECTION));
            }
            catch (org.omg.CORBA.SystemException ex)
            {
            }
            c.close(org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
}
