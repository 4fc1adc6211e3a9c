/*
 * Runs the client side of a call in three steps. request opens a connection for the IOR's profile
 * and writes the GIOP request header into a new IIOPOutputStream. The caller then writes the
 * arguments into that stream. invoke sends the finished message and turns the reply status into a
 * result stream or an exception. locate uses the same connection path for a LocateRequest, and a
 * single atomic counter numbers the requests of both.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessage;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ApplicationException;

/**
 * Client side of GIOP: writes request headers, sends requests and reads their replies.
 */
public class ClientGIOP
{
    protected final com.ibm.rmi.iiop.ORB orb;
    /**
     * The first id handed out is 1, and ids are unique only within this object.
     */
    private final java.util.concurrent.atomic.AtomicInteger requestIds = new java.util.concurrent.atomic.AtomicInteger();

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * A request to the object of the IOR in GIOP 1.min(profile, MaxGIOPMinor), after send_request
     * of the client interceptors (info null: none); the caller writes the arguments.
     */
    public IIOPOutputStream request(com.ibm.CORBA.iiop.IOR ior, String operation, boolean responseExpected,
            com.ibm.rmi.pi.RequestInfoImpl info)
    {
        Profile p = ior.getProfile();
        Connection c = connect(p);
        // The lower version wins: a profile at 1.2 with a maximum minor of 1 gives GIOP 1.1.
        byte minor = (byte) Math.min(p.getMinor(), orb.getInterop().getMaxGIOPMinor());
        int id = requestIds.incrementAndGet();
        // The interceptors get the id before the header is built, so the contexts they add belong
        // to this request.
        if (info != null)
            info.start(id);
        IIOPOutputStream out = new IIOPOutputStream(orb, c);
        out.setRequest(p, id, responseExpected);
        out.requestInfo = info;
        java.util.List ctx = c.requestContexts(orb.alwaysSendConnectionContexts());
        // With interceptors, info.contexts can add to the connection's contexts before they go
        // into the header.
        out.writeHeader(minor, GIOPMessage.request(minor, id, responseExpected, p.getObjectKeyObject().getBytes(), operation,
                info == null ? ctx : info.contexts(ctx)));
        return out;
    }

    /**
     * Sends a LocateRequest and waits for the LocateReply at most LocateRequestTimeout (0: the
     * request timeout); OBJECT_NOT_EXIST when the object is unknown.
     */
    public void locate(com.ibm.CORBA.iiop.IOR ior)
    {
        Profile p = ior.getProfile();
        int id = requestIds.incrementAndGet(), timeout = orb.getLocateRequestTimeout();
        byte minor = (byte) Math.min(p.getMinor(), orb.getInterop().getMaxGIOPMinor());
        // Only the connect step retries; a COMM_FAILURE during the call itself propagates. A reply
        // status of 0 means the object is unknown.
        if (connect(p).call(id, GIOPMessage.locateRequest(minor, id, p.getObjectKeyObject().getBytes()), true,
                timeout > 0 ? timeout : orb.getRequestTimeout()).status == 0)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("unknown object", 1229127206, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Sends the request, resending it on a new connection after COMM_FAILURE with COMPLETED_NO
     * (requestRetriesCount, requestRetriesDelay). Returns the reply body, or null for a oneway.
     */
    public org.omg.CORBA.portable.InputStream invoke(IIOPOutputStream out) throws ApplicationException
    {
        // The message is built once with its size set, and the same bytes are sent on every retry.
        byte[] msg = out.toMessage();
        GIOPMessage m;
        for (int n = 0; ; n++)
        {
            try
            {
                m = out.getConnection().call(out.getRequestId(), msg, out.isResponseExpected(), orb.getRequestTimeout());
                break;
            }
            catch (COMM_FAILURE ex)
            {
                // Rethrows unless the retry is allowed, then waits for the configured delay.
                retry(ex, n);
                // The retry gets a fresh connection, and connect can itself retry.
                out.setConnection(connect(out.getProfile()));
            }
        }
        // A oneway request returns null, and the interceptors never see a reply.
        if (m == null)
            return null;
        Connection c = out.getConnection();
        if (out.requestInfo != null)
            out.requestInfo.setReply(m, c);
        // These are the GIOP reply statuses: 0 is a normal reply, 1 a user exception whose body
        // the caller unmarshals, and 2 a system exception. Location forwarding falls to default.
        switch (m.status)
        {
            case 0:
                return m.body(orb, c.getCharCodeSet(), c.getWCharCodeSet());
            case 1:
                throw new ApplicationException(m.exceptionId(), m.body(orb, c.getCharCodeSet(), c.getWCharCodeSet()));
            case 2:
                throw m.systemException();
            default:
                throw new org.omg.CORBA.INTERNAL("unsupported reply status " + m.status, 1229127208, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private Connection connect(Profile p)
    {
        for (int n = 0; ; n++)
        {
            try
            {
                return orb.getTransport().getConnection(p);
            }
            catch (COMM_FAILURE ex)
            {
                retry(ex, n);
            }
        }
    }

    private void retry(COMM_FAILURE ex, int n)
    {
        // Only COMPLETED_NO is retried, because with any other status the operation may already
        // have run. With a retry count of 2, failures 0 and 1 wait and retry and failure 2
        // rethrows, so there are at most three attempts.
        if (ex.completed != CompletionStatus.COMPLETED_NO || n >= orb.getRequestRetriesCount())
            throw ex;
        try
        {
            Thread.sleep(orb.getRequestRetriesDelay());
        }
        catch (InterruptedException ie)
        {
            // An interrupted wait ends the retries by rethrowing the original failure.
            throw ex;
        }
    }
}
