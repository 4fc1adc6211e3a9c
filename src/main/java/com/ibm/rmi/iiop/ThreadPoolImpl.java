/*
 * Runs ORB work on a ThreadPoolExecutor of daemon threads named in order. A SynchronousQueue hands
 * each task directly to a thread, so nothing is queued. When no thread can be added,
 * rejectedExecution blocks the caller until an idle worker takes the task. After cleanup, execute
 * throws BAD_INV_ORDER.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default thread pool: MinimumSize threads kept, up to MaximumSize busy (more when
 * IsGrowable), idle extra threads end after InactivityTimeout ms (-1: never). When a
 * non-growable pool is full, execute waits for a free thread.
 */
public class ThreadPoolImpl implements ThreadPool, ThreadFactory, RejectedExecutionHandler
{
    private final AtomicInteger count = new AtomicInteger();
    private ThreadPoolExecutor executor;

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        long idle = orb.getThreadPoolTimeOut();
        // A negative timeout becomes Long.MAX_VALUE ms, so extra threads in effect never time out.
        // A growable pool has no real thread limit and so is never rejected while running.
        executor = new ThreadPoolExecutor(orb.getThreadPoolMinSize(),
                orb.getThreadPoolIsGrowable() ? Integer.MAX_VALUE : orb.getThreadPoolMaxSize(),
                idle < 0 ? Long.MAX_VALUE : idle, TimeUnit.MILLISECONDS, new SynchronousQueue(), this, this);
    }

    public void execute(Runnable work)
    {
        executor.execute(work);
    }

    public void cleanup()
    {
        executor.shutdown();
    }

    public Thread newThread(Runnable r)
    {
        Thread t = new Thread(r, "ORB thread pool " + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }

    public void rejectedExecution(Runnable r, ThreadPoolExecutor pool)
    {
        if (pool.isShutdown())
            throw new org.omg.CORBA.BAD_INV_ORDER("ORB thread pool is shut down", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        try
        {
            // put on the SynchronousQueue returns only once an idle worker takes the task.
            pool.getQueue().put(r);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }
}
