package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.rmi.util.SourcedProperties;

import java.util.Properties;

/**
 * The ORB's own settings.
 */
public class BuiltinPropertyManager implements PropertyManager
{
    private final ORB orb;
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
        return new SourcedProperties();
    }

    public String getProperty(String key)
    {
        return null;
    }

    public boolean setProperty(String key, String value)
    {
        return false;
    }

    public void override(String key, PropertyManager newOwner)
    {
    }

    public void addHiddenProperty(String key)
    {
    }

    public static String getLatestSource(SourcedProperties props)
    {
        return null;
    }

    public static void setSourcedProperty(SourcedProperties props, String key, String value, String source)
    {
    }

    public void traceProperties(SourcedProperties props)
    {
    }

    public void traceProperty(String... parts)
    {
    }

    public void tracePropertyError(String key, String value, String source, String expected, String dflt, String method)
    {
    }

    public class IntParser
    {
        public int valueOf(SourcedProperties props, String key, int dflt, String method)
        {
            return dflt;
        }

        public int boundedValueOf(SourcedProperties props, String key, int dflt, int min, int max, String method, boolean trace)
        {
            return dflt;
        }

        public int boundedValueOf(SourcedProperties props, String key, int dflt, int min, int max, String units, String method, boolean trace)
        {
            return dflt;
        }

        public int boundedMultipleValueOf(SourcedProperties props, String key, int dflt, int min, int max, int multiple, String units, String method, boolean trace)
        {
            return dflt;
        }
    }
}
