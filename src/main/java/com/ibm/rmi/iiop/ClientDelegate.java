/*
 * Acts as the delegate behind stubs that hold one IOR. request opens a GIOP request stream for an
 * operation, first sending a single locate when the ORB asks for it. invoke sends that stream and
 * returns the reply, reporting the outcome to the client request info when there is one. is_a and
 * non_existent are answered through the call helper, which uses the same request and invoke pair.
 * Equivalence and hashing compare only the first profile's host, port and object key.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of a stub: holds the IOR and invokes over GIOP, also for objects of this ORB.
 */
public class ClientDelegate extends org.omg.CORBA.portable.Delegate implements com.ibm.CORBA.iiop.ClientSubcontract
{
    private final ORB orb;
    private final IOR ior;
    /**
     * Set after the first locate so later requests skip it; volatile so other threads see the
     * change.
     */
    private volatile boolean located;

    public ClientDelegate(ORB orb, IOR ior)
    {
        this.orb = orb;
        this.ior = ior;
    }

    public IOR marshal()
    {
        return ior;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_interface_def", 1229127210, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        // References share this delegate and need no counting, so duplicate and release do
        // nothing.
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id)
    {
        // The stub's own type ids answer locally; only an id not among them costs a remote _is_a
        // call.
        return self instanceof ObjectImpl && java.util.Arrays.asList(((ObjectImpl) self)._ids()).contains(id)
                || call(self, "_is_a", id);
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        try
        {
            return call(self, "_non_existent", null);
        }
        catch (org.omg.CORBA.OBJECT_NOT_EXIST ex)
        {
            // An object the server reports as missing counts as non-existent rather than as an
            // error.
            return true;
        }
    }

    /**
     * Sends op with an optional string argument and reads a boolean reply; a null arg sends no
     * body. A user exception or remarshal request becomes UNKNOWN with COMPLETED_MAYBE, since the
     * call may have run.
     */
    private boolean call(org.omg.CORBA.Object self, String op, String arg)
    {
        InputStream in = null;
        try
        {
            OutputStream out = request(self, op, true);
            if (arg != null)
                out.write_string(arg);
            in = invoke(self, out);
            return in.read_boolean();
        }
        catch (ApplicationException | RemarshalException ex)
        {
            throw new org.omg.CORBA.UNKNOWN(ex.toString(), 1229127211, CompletionStatus.COMPLETED_MAYBE);
        }
        finally
        {
            releaseReply(self, in);
        }
    }

    /**
     * Equivalent when both reach the same host, port and object key.
     */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
    {
        if (self == other)
            return true;
        // other must be a stub with this delegate type for its IOR to be compared.
        if (!(other instanceof ObjectImpl) || !(((ObjectImpl) other)._get_delegate() instanceof ClientDelegate))
            return false;
        Profile a = ior.getProfile();
        Profile b = ((ClientDelegate) ((ObjectImpl) other)._get_delegate()).ior.getProfile();
        return a.getPort() == b.getPort() && a.getHost().equals(b.getHost()) && a.getObjectKeyObject().equals(b.getObjectKeyObject());
    }

    public int hash(org.omg.CORBA.Object self, int max)
    {
        Profile p = ior.getProfile();
        int h = p.getObjectKeyObject().hashCode() * 31 + p.getHost().hashCode() * 17 + p.getPort();
        // The hash is read as unsigned and reduced modulo max + 1 in long arithmetic, giving
        // 0..max even for max = Integer.MAX_VALUE; h = -1 and max = 100 give 4294967295 % 101 =
        // 67.
        return (int) ((h & 0xffffffffL) % (max + 1L));
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op)
    {
        return new RequestImpl(orb, self, null, op, null, null, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result)
    {
        return new RequestImpl(orb, self, ctx, op, args, result, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList excs,
            org.omg.CORBA.ContextList ctxs)
    {
        return new RequestImpl(orb, self, ctx, op, args, result, excs, ctxs);
    }

    public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected)
    {
        if (!located && orb.getLocateRequest())
        {
            orb.getClientGIOP().locate(ior);
            located = true;
        }
        return orb.getClientGIOP().request(ior, op, responseExpected,
                com.ibm.rmi.pi.RequestInfoImpl.client(orb, self, ior.getProfile(), op, responseExpected));
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out) throws ApplicationException, RemarshalException
    {
        // The request info was attached to the stream when request built it, and it may be null.
        com.ibm.rmi.pi.RequestInfoImpl info = ((IIOPOutputStream) out).requestInfo;
        InputStream in;
        try
        {
            in = orb.getClientGIOP().invoke((IIOPOutputStream) out);
        }
        catch (ApplicationException | org.omg.CORBA.SystemException ex)
        {
            // Interceptors see the exception before it is rethrown unchanged; a RemarshalException
            // passes through without being reported.
            if (info != null)
                info.receive(ex);
            throw ex;
        }
        if (info != null)
            info.receive(in);
        return in;
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream in)
    {
    }
}
