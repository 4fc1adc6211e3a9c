package com.ibm.CORBA.ras;

/**
 * Writes formatted trace or message lines to stderr, stdout or a file.
 */
public class TrcLogger
{
    protected boolean logging;
    protected java.io.PrintStream out = System.err;

    public void setLogging(boolean on)
    {
        logging = on;
    }

    public boolean isLogging()
    {
        return logging;
    }

    /**
     * "stderr", "stdout" or the name of a file that lines are appended to.
     */
    public synchronized void setLoggingOutput(String where)
    {
        if ("stdout".equals(where))
            out = System.out;
        else if ("stderr".equals(where))
            out = System.err;
        else
            try {
                out = new java.io.PrintStream(new java.io.FileOutputStream(where, true), true);
            } catch (java.io.IOException ex) {
                record("Cannot write trace to " + where + ": " + ex);
            }
    }

    public void log(String line)
    {
        if (logging)
            record(line);
    }

    /**
     * Writes the line whether logging is on or not.
     */
    public synchronized void record(String line)
    {
        out.println(line);
        out.flush();
    }
}
