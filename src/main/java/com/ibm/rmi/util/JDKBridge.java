/*
 * Builds the IIOP object streams and turns an IOException from their constructors into an
 * unchecked CORBA INTERNAL exception, so callers need not handle a checked exception.
 */
package com.ibm.rmi.util;

import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;

/**
 * Makes the streams that run the serialization hooks.
 */
public final class JDKBridge
{
    private JDKBridge()
    {
    }

    public static IIOPInputStream createInputStream()
    {
        try {
            return new IIOPInputStream();
        }
        catch (java.io.IOException e) {
            // COMPLETED_MAYBE gives the caller no claim about whether any request ran.
            throw new org.omg.CORBA.INTERNAL(e.toString(), 0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public static IIOPOutputStream createOutputStream()
    {
        try {
            return new IIOPOutputStream();
        }
        catch (java.io.IOException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString(), 0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
