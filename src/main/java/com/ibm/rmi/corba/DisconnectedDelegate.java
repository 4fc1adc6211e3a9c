/*
 * Supplies the delegate for an object reference that has been disconnected, so calls through the
 * stub fail at once in this process. Operations that would reach a servant, the request builders
 * and the interface lookup throw a freshly built OBJECT_NOT_EXIST, while duplicate and release
 * treat the reference as a plain local object.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;

/**
 * The delegate of a disconnected object: non_existent, hash and is_equivalent answer; the others
 * raise OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends org.omg.CORBA.portable.Delegate
{
    private static org.omg.CORBA.OBJECT_NOT_EXIST gone()
    {
        // A new exception per call, with minor 0 and COMPLETED_NO since nothing was sent.
        return new org.omg.CORBA.OBJECT_NOT_EXIST("object disconnected", 0, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        throw gone();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        // No reference counting: duplicate returns the same reference and release does nothing.
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id)
    {
        throw gone();
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        return true;
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
    {
        // Only the same Java reference counts as equivalent.
        return self == other;
    }

    public int hash(org.omg.CORBA.Object self, int max)
    {
        // The identity hash reduced modulo max+1, e.g. 1234 with max 9 gives 4.
        return System.identityHashCode(self) % (max + 1);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op)
    {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result)
    {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList excs,
            org.omg.CORBA.ContextList ctxs)
    {
        throw gone();
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected)
    {
        throw gone();
    }
}
