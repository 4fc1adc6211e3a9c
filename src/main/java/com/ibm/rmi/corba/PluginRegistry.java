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
        // Local stand-in until the plugin registry of issue 2 is merged.
        if (kind.equals(com.ibm.CORBA.iiop.ThreadPool.class.getName()))
            return new com.ibm.CORBA.iiop.ThreadPool() { public void execute(Runnable r) { r.run(); } public void cleanup() { } public void init(com.ibm.CORBA.iiop.ORB o) { } };
        if (kind.equals(com.ibm.CORBA.transport.ReaderPool.class.getName()))
            return new com.ibm.CORBA.transport.ReaderPool() { public void startReader(Runnable r) { } public void init(com.ibm.CORBA.iiop.ORB o) { } };
        return kind.equals(com.ibm.CORBA.transport.Transport.class.getName()) ? new com.ibm.rmi.iiop.SocketTransport() : null;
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
