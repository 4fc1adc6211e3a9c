package com.ibm.rmi.corba;

/**
 * A dynamic invocation request.
 */
public abstract class RequestImpl extends org.omg.CORBA.Request
{
    /**
     * Made by the client delegate's create_request and _request(String); null lists are created empty.
     */
    public static RequestImpl create(ORB orb, org.omg.CORBA.Object target, org.omg.CORBA.Context ctx, String operation,
            org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exceptions,
            org.omg.CORBA.ContextList contexts)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_request", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    protected abstract void doInvocation();
}
