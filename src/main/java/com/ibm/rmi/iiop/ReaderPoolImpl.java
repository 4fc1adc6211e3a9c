package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default reader pool: each connection's reader runs on its own daemon thread.
 */
public class ReaderPoolImpl implements ReaderPool
{
    private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    public void startReader(Runnable reader)
    {
        Thread t = new Thread(reader, "ORB reader " + count.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }
}
