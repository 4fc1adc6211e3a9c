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

    public void setLoggingOutput(String where)
    {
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
