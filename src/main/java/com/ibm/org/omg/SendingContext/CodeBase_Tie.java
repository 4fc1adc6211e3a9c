/*
 * Server-side tie that answers code base requests. For each operation it reads the arguments,
 * calls the matching method of the wrapped FVDCodeBaseImpl and writes the result into the reply.
 * It lists both the CodeBase and the RunTime repository ids, so _is_a checks through
 * ServerDelegate.isA accept either.
 */
package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBasePackage.URLSeqHelper;
import org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

/**
 * Serves the code base operations over IIOP.
 */
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler
{
    private static final String[] IDS = { "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0" };
    private final com.ibm.rmi.io.FVDCodeBaseImpl target;

    public CodeBase_Tie(com.ibm.rmi.io.FVDCodeBaseImpl target)
    {
        this.target = target;
    }

    public String[] _ids()
    {
        // Returns a copy, so callers cannot change the shared id array.
        return IDS.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        // The target gets the ORB of each incoming stream before it runs, so its results use the
        // ORB that received the request.
        target.setORB(in.orb());
        // The reply is created before the name is checked; an unknown operation still throws
        // BAD_OPERATION and nothing is written.
        OutputStream out = rh.createReply();
        if (method.equals("get_ir"))
            out.write_Object(target.get_ir());
        else if (method.equals("implementation") || method.equals("implementationx"))
            out.write_string(target.implementation(in.read_string()));
        else if (method.equals("implementations"))
            URLSeqHelper.write(out, target.implementations(StringSeqHelper.read(in)));
        else if (method.equals("meta"))
            FullValueDescriptionHelper.write(out, target.meta(in.read_string()));
        else if (method.equals("metas"))
            ValueDescSeqHelper.write(out, target.metas(StringSeqHelper.read(in)));
        else if (method.equals("bases"))
            StringSeqHelper.write(out, target.bases(in.read_string()));
        else
            throw new BAD_OPERATION(method, 1229123842, CompletionStatus.COMPLETED_NO);
        return out;
    }
}
