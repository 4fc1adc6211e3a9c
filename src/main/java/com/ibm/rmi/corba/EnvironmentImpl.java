/*
 * Holds the single exception recorded for a request: setting one replaces the previous one, and
 * clear resets it to null.
 */
package com.ibm.rmi.corba;

public class EnvironmentImpl extends org.omg.CORBA.Environment
{
    private Exception exception;

    public void clear()
    {
        exception = null;
    }

    public Exception exception()
    {
        return exception;
    }

    public void exception(Exception e)
    {
        exception = e;
    }
}
