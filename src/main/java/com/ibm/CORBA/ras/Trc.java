/*
 * Static trace and message entry points shared through two replaceable loggers. begin, complete
 * and info reach the trace logger only while it logs and the call's class tag passes
 * trace_comp_list. fail and warn use the trace path while tracing is on, and otherwise go to the
 * message logger, which writes only if its own logging flag is set. ffdc always writes through the
 * message logger. Every line has the same shape: time, thread, kind, class.method, then the
 * remaining parts joined together.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static trace facade. Every trace call takes its parts in order, optionally led by a level,
 * and ends with the class and method tag.
 */
public final class Trc
{
    /**
     * Level constants; enabled(int) checks only that a level is not negative, so all three trace
     * alike.
     */
    public static final int FINE = 1;
    public static final int FINER = 2;
    public static final int FINEST = 3;

    /** Comma-separated components to trace; null traces all. */
    public static String trace_comp_list;

    /**
     * Replaceable through logger(TrcLogger); every later call uses the new logger.
     */
    private static TrcLogger logger = new BufferedTrcLogger();
    private static TrcLogger msgLogger = new TrcLogger();
    /**
     * When set, every formatted line ends with an applet marker.
     */
    private static boolean inApplet;

    private Trc()
    {
    }

    public static TrcLogger logger()
    {
        return logger;
    }

    public static void logger(TrcLogger l)
    {
        logger = l;
    }

    public static TrcLogger msgLogger()
    {
        return msgLogger;
    }

    public static void msgLogger(TrcLogger l)
    {
        msgLogger = l;
    }

    public static void inApplet(boolean applet)
    {
        inApplet = applet;
    }

    public static boolean enabled()
    {
        return logger.isLogging();
    }

    /**
     * Levels run from FINE (1) upward; any level at or above 0 is traced while tracing is on.
     */
    public static boolean enabled(int level)
    {
        return level >= 0 && enabled();
    }

    public static void begin(Object... parts)
    {
        trace("BEGIN", parts);
    }

    /**
     * begin1 and begin2 behave exactly like begin.
     */
    public static void begin1(Object... parts)
    {
        trace("BEGIN", parts);
    }

    public static void begin2(Object... parts)
    {
        trace("BEGIN", parts);
    }

    public static void complete(Object... parts)
    {
        trace("END", parts);
    }

    public static void info(Object... parts)
    {
        trace("INFO", parts);
    }

    public static void fail(Object... parts)
    {
        message("FAIL", parts);
    }

    public static void warn(Object... parts)
    {
        message("WARN", parts);
    }

    /**
     * Goes to the trace while tracing is on, else to the message logger.
     */
    private static void message(String kind, Object[] parts)
    {
        // With tracing on, the message also passes the component filter, so a filtered-out class
        // drops it instead of sending it to the message logger.
        if (enabled())
            trace(kind, parts);
        else
            msgLogger.log(format(kind, parts));
    }

    /**
     * First-failure data: always goes to the message logger, whether it logs or not.
     */
    public static void ffdc(Object... parts)
    {
        // record skips the logger's logging flag, unlike log.
        msgLogger.record(format("FFDC", parts));
    }

    private static void trace(String kind, Object[] parts)
    {
        if (enabled() && componentTraced(parts))
            logger.log(format(kind, parts));
    }

    private static boolean componentTraced(Object[] parts)
    {
        // With no filter, or with too few parts to hold a class tag, everything is traced.
        if (trace_comp_list == null || trace_comp_list.isBlank() || parts.length < 2)
            return true;
        // The class is the second-to-last part and matches by substring. For example, the list
        // "iiop, ras" matches com.ibm.CORBA.ras.Trc through the trimmed "ras".
        String clz = String.valueOf(parts[parts.length - 2]);
        for (String comp : trace_comp_list.split(","))
            if (clz.contains(comp.trim()))
                return true;
        return false;
    }

    private static String format(String kind, Object[] parts)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis()).append(' ').append(Thread.currentThread().getName()).append(' ').append(kind);
        // A leading Integer is the level and is left out of the text.
        int first = parts.length > 0 && parts[0] instanceof Integer ? 1 : 0;
        // For parts (2, "x=", 5, "Cls", "m"): first is 1 and tag is 3, giving " Cls.m: x=5". For a
        // single part "only", tag becomes 1 and the result is ": only".
        int tag = Math.max(first, parts.length - 2);
        if (parts.length - first >= 2)
            sb.append(' ').append(parts[tag]).append('.').append(parts[tag + 1]);
        else
            tag = parts.length;
        for (int i = first; i < tag; i++)
            sb.append(i == first ? ": " : "").append(parts[i]);
        if (inApplet)
            sb.append(" [applet]");
        return sb.toString();
    }

    public static String str(int i)
    {
        return Integer.toString(i);
    }

    public static String str(boolean b)
    {
        return Boolean.toString(b);
    }

    public static String hex(int i)
    {
        return "0x" + Integer.toHexString(i);
    }

    public static String clz(Object o)
    {
        return o == null ? "null" : o.getClass().getName();
    }

    public static String stack(String label)
    {
        StringWriter sw = new StringWriter();
        // The Throwable is only printed, never thrown, to capture the current call stack as text.
        new Throwable(label).printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
