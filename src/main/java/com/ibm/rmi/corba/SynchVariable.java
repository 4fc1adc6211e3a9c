package com.ibm.rmi.corba;

/**
 * A flag that the deferred requests set when a reply has come; also used as their monitor.
 */
public class SynchVariable
{
    private boolean value;
    private boolean seen;

    public synchronized void set()
    {
        value = true;
        seen = false;
    }

    public synchronized boolean value()
    {
        seen = value;
        return value;
    }

    // Drops only a signal value() has reported, so one that comes while the ORB scans its requests stays.
    public synchronized void reset()
    {
        if (seen)
            value = seen = false;
    }
}
