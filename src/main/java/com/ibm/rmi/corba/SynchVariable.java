package com.ibm.rmi.corba;

/**
 * A flag that the deferred requests set when a reply has come; also used as their monitor.
 */
public class SynchVariable
{
    private boolean value;

    public synchronized void set()
    {
        value = true;
    }

    public synchronized boolean value()
    {
        return value;
    }

    public synchronized void reset()
    {
        value = false;
    }
}
