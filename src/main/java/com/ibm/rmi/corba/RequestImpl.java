/*
 * A dynamic invocation request that writes its arguments onto a stub request, reads the result and
 * out arguments from the reply, and records any failure in its Environment instead of throwing.
 * invoke runs synchronously, send_oneway sends without expecting a reply, and send_deferred hands
 * the request to a new thread. poll_response and get_response then observe the done flag, which
 * doInvocation sets under the request's monitor. Missing argument, result, exception or context
 * lists are replaced with empty ones at construction, so those accessors and result() never return
 * null.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class RequestImpl extends org.omg.CORBA.Request
{
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final String op;
    private final NVList args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    private Context ctx;
    /**
     * Set and signalled under the request's lock once doInvocation finishes; send_deferred resets
     * it before starting its thread.
     */
    private boolean done;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args,
            NamedValue result, ExceptionList exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.op = op;
        // The defaults are an empty argument list, a nameless result holding a fresh Any, and
        // empty exception and context lists.
        this.args = args != null ? args : new NVListImpl(orb, 0);
        this.result = result != null ? result : new NamedValueImpl(orb, "", orb.create_any(), 0);
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl(orb);
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    public String operation()
    {
        return op;
    }

    public NVList arguments()
    {
        return args;
    }

    public NamedValue result()
    {
        return result;
    }

    public Environment env()
    {
        return env;
    }

    public ExceptionList exceptions()
    {
        return exceptions;
    }

    public ContextList contexts()
    {
        return contexts;
    }

    public Context ctx()
    {
        return ctx;
    }

    public void ctx(Context ctx)
    {
        this.ctx = ctx;
    }

    public Any add_in_arg()
    {
        return add_named_in_arg("");
    }

    public Any add_named_in_arg(String name)
    {
        // Returns the new argument's Any so the caller can fill it in. Its flag decides whether
        // call writes it, reads it back, or both.
        return args.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg()
    {
        return add_named_inout_arg("");
    }

    public Any add_named_inout_arg(String name)
    {
        // ARG_INOUT shares bits with both ARG_IN and ARG_OUT (3 = 1 | 2), so call both writes this
        // argument and reads it back.
        return args.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg()
    {
        return add_named_out_arg("");
    }

    public Any add_named_out_arg(String name)
    {
        return args.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc)
    {
        // The result Any's type must be set before invoking, because call reads the reply value by
        // that type.
        result.value().type(tc);
    }

    public Any return_value()
    {
        return result.value();
    }

    public void invoke()
    {
        doInvocation();
    }

    public void send_oneway()
    {
        // No reply is expected, so only in and inout arguments are sent and done is not touched.
        call(false);
    }

    public void send_deferred()
    {
        synchronized (this)
        {
            // Cleared before the thread starts, so a poll right after this call cannot see the
            // previous invocation's done.
            done = false;
        }
        // get_response depends on this thread reaching doInvocation, the only place where done
        // becomes true.
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response()
    {
        return done;
    }

    public synchronized void get_response()
    {
        // Loops to guard against spurious wakeups; interrupts are swallowed and the wait resumes.
        while (!done)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void doInvocation()
    {
        call(true);
        // done is set even when call recorded an exception, because failures go into env rather
        // than being thrown.
        synchronized (this)
        {
            done = true;
            notifyAll();
        }
    }

    // Results and exceptions go to env(); a RemarshalException sends the request again.
    private void call(boolean responseExpected)
    {
        ObjectImpl obj = (ObjectImpl) target;
        // Clears any exception left by an earlier invocation of the same request.
        env.clear();
        while (true)
        {
            InputStream in = null;
            try
            {
                try
                {
                    // Hands this request to RequestInfoImpl before every attempt, including
                    // remarshal retries.
                    com.ibm.rmi.pi.RequestInfoImpl.setDII(this);
                    OutputStream out = obj._request(op, responseExpected);
                    // Arguments are written in list order, and only those whose flags include
                    // ARG_IN, meaning ARG_IN and ARG_INOUT but not ARG_OUT.
                    for (int i = 0; i < args.count(); i++)
                    {
                        NamedValue nv = args.item(i);
                        if ((nv.flags() & ARG_IN.value) != 0)
                            nv.value().write_value(out);
                    }
                    in = obj._invoke(out);
                    // A oneway request has no reply body to read.
                    if (responseExpected)
                    {
                        // The return value is read first, then the out and inout values in list
                        // order, matching the layout of the reply body.
                        result.value().read_value(in, result.value().type());
                        for (int i = 0; i < args.count(); i++)
                        {
                            NamedValue nv = args.item(i);
                            if ((nv.flags() & ARG_OUT.value) != 0)
                                nv.value().read_value(in, nv.value().type());
                        }
                    }
                }
                catch (ApplicationException e)
                {
                    in = e.getInputStream();
                    // A user exception is matched against the declared exception list. Its stream
                    // is kept in in so that the finally releases it.
                    env.exception(userException(e.getId(), in));
                }
                // Reached after success or after a user exception; the finally still runs and
                // releases the reply.
                return;
            }
            catch (RemarshalException e)
            {
            }
            catch (Exception e)
            {
                // Any other failure, including system exceptions and Bounds, is recorded rather
                // than thrown, and the loop ends.
                env.exception(e);
                return;
            }
            finally
            {
                // Runs on every pass, so the reply of a remarshalled attempt is released before
                // the retry.
                obj._releaseReply(in);
            }
        }
    }

    private Exception userException(String id, InputStream in) throws Exception
    {
        // Compares the reply's repository id with each declared type code, and the first match
        // reads the exception body into an Any wrapped as UnknownUserException. For example,
        // "IDL:M/E:1.0" listed in exceptions yields UnknownUserException. An undeclared id yields
        // UNKNOWN with COMPLETED_YES, because the server did run the operation.
        for (int i = 0; i < exceptions.count(); i++)
        {
            TypeCode tc = exceptions.item(i);
            if (tc.id().equals(id))
            {
                Any any = orb.create_any();
                any.read_value(in, tc);
                return new UnknownUserException(any);
            }
        }
        return new UNKNOWN(id, 1330446337, CompletionStatus.COMPLETED_YES);
    }
}
