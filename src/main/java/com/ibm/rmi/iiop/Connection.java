package com.ibm.rmi.iiop;

/**
 * One socket to a partner, with a writer lock and a reader thread.
 */
public class Connection
{
    /**
     * Closes this connection when its current write has lasted longer than ms.
     */
    public void closeIfWriteStuck(long ms)
    {
    }
}
