package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.TrcLogger;

/**
 * Trc's logger before the first ORB starts: keeps its entries for a later replay.
 */
public class BufferedTrcLogger extends TrcLogger
{
    private static final int MAX_ENTRIES = 10000;
    private final java.util.List entries = new java.util.ArrayList();

    public BufferedTrcLogger()
    {
        logging = true;
    }

    public synchronized void log(String line)
    {
        if (logging && entries.size() < MAX_ENTRIES)
            entries.add(line);
    }

    public synchronized void traceTo(TrcLogger target)
    {
        for (Object line : entries)
            target.log((String) line);
    }

    public synchronized void clear()
    {
        entries.clear();
    }
}
