/*
 * Supplies the ORB's own property keys, reads their values through the ORB, and writes trace lines
 * and warnings that mask the values of hidden keys. getProperties must run first; until then
 * getProperty returns null and setProperty refuses. The nested IntParser turns string values into
 * bounded ints, tracing each accepted value and warning with the kept default on rejection.
 * Per-property traces mask keys added through addHiddenProperty, while traceProperties also masks
 * the names listed in HidePropertyValues.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The ORB's own settings: reads its keys from all sources and traces one line per property.
 */
public class BuiltinPropertyManager implements PropertyManager
{
    private static final String CLASS = BuiltinPropertyManager.class.getName();
    /**
     * Replaces the values, parsed values and notes of hidden keys in trace output.
     */
    private static final String HIDDEN = "********";

    /** Names without a package are under com.ibm.CORBA. */
    private static final String[] KEYS = ("AllowUserInterrupt AlwaysUseOMG4796 BootstrapHost BootstrapPort BufferSize "
            + "CodebaseURLEnabled CommTrace ConnectTimeout ConnectionMultiplicity Debug Debug.Component Debug.Output "
            + "DisableOMG3681 DynamicStubs EnableServerKeepAlive FragmentSize FragmentTimeout GIOPAddressingDisposition "
            + "HidePropertyValues InitialReferencesURL LargeDataBufferSize ListenerPort LocalHost LocateRequestTimeout "
            + "MaxBufferPoolSize MaxGIOPMinor MaxLargeDataBufferPoolSize MaxOpenConnections MinOpenConnections "
            + "NoLocalInterceptors ORBCharEncoding ORBWCharDefault RasManager RequestTimeout SINOClient "
            + "SendConnectionContexts SendingContextRunTimeSupported ServerId ServerSocketQueueDepth SocketWriteTimeout "
            + "ThreadPool.InactivityTimeout ThreadPool.IsGrowable ThreadPool.MaximumSize ThreadPool.MinimumSize "
            + "TransportMode UseOMG5689 UseSchemaIDR enableClientCallbacks enableLocateRequest iiop.noLocalCopies "
            + "requestRetriesCount requestRetriesDelay sendCodeSetContext com.sun.CORBA.ORBServerHost "
            + "com.sun.CORBA.ORBServerPort org.omg.CORBA.ORBId org.omg.CORBA.ORBInitialHost org.omg.CORBA.ORBInitialPort "
            + "org.omg.CORBA.ORBInitialServices org.omg.CORBA.ORBListenEndpoints org.omg.CORBA.ORBNoProprietaryActivation "
            + "org.omg.CORBA.ORBServerId").split(" ");
    private static final String[] FILENAME_KEYS = {"com.ibm.CORBA.InitialReferencesURL"};

    /**
     * Runs once at class load, turning short names such as BufferSize into
     * com.ibm.CORBA.BufferSize; names already under com. or org. are left as they are.
     */
    static
    {
        for (int i = 0; i < KEYS.length; i++)
            if (!KEYS[i].startsWith("com.") && !KEYS[i].startsWith("org."))
                KEYS[i] = "com.ibm.CORBA." + KEYS[i];
    }

    private final ORB orb;
    /**
     * A concurrent set, so keys can be hidden while another thread is tracing.
     */
    private final Set hidden = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Null until getProperties runs.
     */
    private SourcedProperties props;
    /**
     * An inner class instance, so its traces use this manager's hidden keys.
     */
    public final IntParser intParser = new IntParser();

    public BuiltinPropertyManager(ORB orb)
    {
        this.orb = orb;
    }

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    public Properties getProperties()
    {
        // The result is kept for getProperty and setProperty; the ORB must return a
        // SourcedProperties or the cast fails.
        return props = (SourcedProperties) orb.readProperties(this, KEYS, FILENAME_KEYS);
    }

    public String getProperty(String key)
    {
        return props == null ? null : props.getProperty(key);
    }

    /**
     * Stores a new value; only dynamic properties such as CommTrace take effect after init.
     */
    public boolean setProperty(String key, String value)
    {
        // Before getProperties there is nothing to store into, and a null value is refused rather
        // than stored.
        if (props == null || value == null)
            return false;
        props.put(key, value, "setProperty");
        return true;
    }

    public void override(String key, PropertyManager newOwner)
    {
        // An ownership change only produces a trace line; no property state changes.
        if (Trc.enabled())
            Trc.info(Trc.FINE, key, " now owned by ", newOwner.getClass().getName(), CLASS, "override");
    }

    public void addHiddenProperty(String key)
    {
        // Trimmed, because traceProperty matches the key text exactly.
        hidden.add(key.trim());
    }

    public static String getLatestSource(SourcedProperties props)
    {
        return props.getLatestSource();
    }

    public static void setSourcedProperty(SourcedProperties props, String key, String value, String source)
    {
        props.put(key, value, source);
    }

    public void traceProperties(SourcedProperties props)
    {
        if (!Trc.enabled())
            return;
        // the names these properties hide, before parseDebugProperties passes them on
        java.util.List hide = java.util.Arrays.asList(props.getProperty("com.ibm.CORBA.HidePropertyValues", "").replaceAll("\\s", "").split(","));
        // Copying into a TreeMap traces the properties in key order.
        for (Object o : new TreeMap(props).entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            // The key is masked here when HidePropertyValues names it, and traceProperty can also
            // mask it through the hidden set.
            traceProperty(key, hide.contains(key) ? HIDDEN : (String) e.getValue(), props.getSource(key), "readProperties");
        }
    }

    /**
     * Parts: key, value, [parsed value,] [source,] method [, note]. Three parts trace a default.
     */
    public void traceProperty(String... p)
    {
        if (!Trc.enabled())
            return;
        boolean hide = hidden.contains(p[0]);
        // Index of the method part: the last part for 3 or 4 parts, otherwise part 4; e.g. (key,
        // value, source, method) gives 3 and (key, value, parsed, source, method) gives 4.
        int method = p.length >= 5 ? 4 : p.length - 1;
        StringBuilder sb = new StringBuilder(p[0]).append(" = ").append(hide ? HIDDEN : p[1]);
        if (p.length >= 5)
            sb.append(" (").append(hide ? HIDDEN : p[2]).append(')');
        // With three parts the source slot reads [default]; otherwise the part before the method
        // is the source, so traceProperty("BufferSize", "2048", "2048 bytes", "file", "init")
        // traces BufferSize = 2048 (2048 bytes) [file].
        sb.append(p.length == 3 ? " [default]" : " [" + p[method - 1] + "]");
        // A sixth part is a note appended after the source and masked like the value.
        if (p.length > 5)
            sb.append(' ').append(hide ? HIDDEN : p[5]);
        Trc.info(Trc.FINE, sb.toString(), CLASS, p[method]);
    }

    /**
     * A value that was rejected: the ORB keeps using 'used'.
     */
    public void tracePropertyError(String key, String value, String used, String source, String method, String reason)
    {
        boolean hide = hidden.contains(key);
        // Unlike the trace methods, this warns without checking Trc.enabled.
        Trc.warn("Property ", key, " = ", hide ? HIDDEN : value, " [", source, "]: ", reason, "; using ",
                hide ? HIDDEN : used, CLASS, method);
    }

    /**
     * Parses integer properties; a malformed, out-of-range or non-multiple value keeps the default.
     * The last argument traces the default when the key is absent.
     */
    public class IntParser
    {
        public int valueOf(SourcedProperties props, String key, int dflt, String method)
        {
            // The full int range and a multiple of 1 accept any parsable int, and a missing key is
            // never traced.
            return boundedMultipleValueOf(props, key, Integer.MIN_VALUE, Integer.MAX_VALUE, dflt, 1, "", method, false);
        }

        public int boundedValueOf(SourcedProperties props, String key, int min, int max, int dflt, String method, boolean traceDefault)
        {
            return boundedMultipleValueOf(props, key, min, max, dflt, 1, "", method, traceDefault);
        }

        public int boundedValueOf(SourcedProperties props, String key, int min, int max, int dflt, String units, String method, boolean traceDefault)
        {
            return boundedMultipleValueOf(props, key, min, max, dflt, 1, units, method, traceDefault);
        }

        public int boundedMultipleValueOf(SourcedProperties props, String key, int min, int max, int dflt, int multiple, String units,
                String method, boolean traceDefault)
        {
            String val = props.getProperty(key);
            String src = props.getSource(key);
            // Units get a leading space so traced values read like 2048 bytes; an empty unit adds
            // nothing.
            units = units.length() == 0 ? "" : " " + units;
            if (val == null)
            {
                // A missing key returns the default, traced as a three-part default line only when
                // traceDefault is set.
                if (traceDefault)
                    traceProperty(key, dflt + units, method);
                return dflt;
            }
            String reason;
            try
            {
                // Surrounding whitespace is ignored; a number beyond the int range fails parsing
                // rather than the bound check.
                int n = Integer.parseInt(val.trim());
                // The range is tested before the multiple; e.g. with bounds 0..100 and multiple 8,
                // "20" is in range but 20 % 8 is 4, so the default is returned with a warning,
                // while "-16" fails the range.
                if (n < min || n > max)
                    reason = "value must be in " + min + ".." + max;
                else if (n % multiple != 0)
                    reason = "value must be a multiple of " + multiple;
                else
                {
                    // An accepted value traces both its raw text and the parsed number with units,
                    // plus its source.
                    traceProperty(key, val, n + units, src, method);
                    return n;
                }
            }
            catch (NumberFormatException ex)
            {
                reason = "value is not an integer";
            }
            // Every rejected value warns with its raw text and the default that stays in use.
            tracePropertyError(key, val, dflt + units, src, method, reason);
            return dflt;
        }
    }
}
