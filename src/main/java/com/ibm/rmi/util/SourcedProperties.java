/*
 * Extends Properties to record a source string per key and the keys looked up. The two-argument
 * put credits the default source only when one is set, while the three-argument put names its
 * source directly; both update the latest source. Reads through get or getProperty add the key to
 * the read set, and getUnusedProperties subtracts read and dynamic keys from a snapshot of the
 * current keys.
 */
package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that remember where each value came from and which keys were read.
 */
public class SourcedProperties extends Properties
{
    private final Map sources = new HashMap();
    /**
     * Concurrent because get and getProperty add to it without holding the object's lock, unlike
     * the other sets.
     */
    private final Set read = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Set dynamic = new HashSet();
    private String defaultSource;
    private String latestSource;

    public SourcedProperties()
    {
    }

    public SourcedProperties(Properties props, String source)
    {
        for (String key : props.stringPropertyNames())
            put(key, props.getProperty(key), source);
    }

    /**
     * The source credited to later puts; null credits none.
     */
    public synchronized void setDefaultSource(String source)
    {
        defaultSource = source;
    }

    public synchronized Object put(Object key, Object value)
    {
        // With no default source, the key keeps any earlier source entry instead of losing it, and
        // latestSource is left as it was.
        if (defaultSource != null)
        {
            sources.put(key, defaultSource);
            latestSource = defaultSource;
        }
        return super.put(key, value);
    }

    public synchronized void put(String key, String value, String source)
    {
        super.put(key, value);
        sources.put(key, source);
        latestSource = source;
    }

    public synchronized String getSource(String key)
    {
        return (String) sources.get(key);
    }

    public synchronized String getLatestSource()
    {
        return latestSource;
    }

    public String getProperty(String key)
    {
        read.add(key);
        return super.getProperty(key);
    }

    public Object get(Object key)
    {
        read.add(key);
        return super.get(key);
    }

    /**
     * Keys that were set but never read, leaving out dynamic ones.
     */
    public synchronized Set getUnusedProperties()
    {
        Set unused = new HashSet(keySet());
        unused.removeAll(read);
        unused.removeAll(dynamic);
        return unused;
    }

    public synchronized void setDynamicProperty(String key)
    {
        dynamic.add(key);
    }
}
