package com.ibm.rmi.util;

import java.util.Properties;
import java.util.Set;

/**
 * Properties that remember where each value came from and which keys were read.
 */
public class SourcedProperties extends Properties
{
    public SourcedProperties()
    {
    }

    public SourcedProperties(Properties props, String source)
    {
    }

    public void setDefaultSource(String source)
    {
    }

    public String getSource(String key)
    {
        return null;
    }

    public Set getUnusedProperties()
    {
        return new java.util.HashSet();
    }

    public void setDynamicProperty(String key)
    {
    }
}
