/*
 * A daemon thread that sleeps for the timeout, or at most one second, and then asks each
 * connection in the table to close itself if its current write has run too long. An interrupt ends
 * the loop.
 */
package com.ibm.rmi.iiop;

/**
 * Closes connections whose current write has lasted longer than SocketWriteTimeout.
 */
public class SocketTimerThread extends Thread
{
    private final ConnectionTable table;
    private final long timeout;

    public SocketTimerThread(ConnectionTable table, long timeout)
    {
        super("ORB SocketTimer");
        setDaemon(true);
        this.table = table;
        this.timeout = timeout;
    }

    public void run()
    {
        try
        {
            while (!isInterrupted())
            {
                Thread.sleep(Math.min(timeout, 1000L));
                for (Object c : table.getConnections())
                    ((Connection) c).closeIfWriteStuck(timeout);
            }
        }
        catch (InterruptedException ex)
        {
        }
    }
}
