package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;

import java.util.List;

/**
 * Instantiates the plugins named in the properties and initializes them by kind.
 */
public class PluginRegistry
{
    private final com.ibm.CORBA.iiop.ORB orb;

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void instantiatePlugins(List classNames)
    {
    }

    public List getUnloadedInstanceList(String kind)
    {
        return null;
    }

    public void initPlugin(String kind)
    {
    }

    public void initPlugins()
    {
    }

    public Plugin getInstance(String kind)
    {
        return null;
    }

    public Plugin[] getInstances(String kind)
    {
        return new Plugin[0];
    }

    public Plugin[] getInstances()
    {
        return new Plugin[0];
    }
}
