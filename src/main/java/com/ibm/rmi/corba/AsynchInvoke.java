package com.ibm.rmi.corba;

/**
 * Invokes one deferred request on its own thread and tells the ORB when its reply has come.
 */
public class AsynchInvoke implements Runnable
{
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyOrb;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyOrb)
    {
        this.orb = orb;
        this.request = request;
        this.notifyOrb = notifyOrb;
    }

    public void run()
    {
        request.doInvocation();
        if (notifyOrb)
        {
            // notifyResponse() notifies the SynchVariable, which needs its monitor held
            synchronized (orb._svResponseReceived)
            {
                orb.notifyResponse();
            }
        }
    }
}
