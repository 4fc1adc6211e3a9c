/*
 * Creates plugin objects from class names and files each one under every plugin interface its
 * class hierarchy implements. Plugins are initialized with the ORB either by kind or all at once.
 * Newly created plugins wait in unloaded until initialized; init then moves a plugin from every
 * unloaded list into loaded. The initialized set keeps a plugin filed under several kinds from
 * being initialized twice, and all public methods synchronize on the registry.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instantiates the plugins named in the properties and initializes them by kind. A plugin is
 * filed under every plugin interface it implements and initialized once.
 */
public class PluginRegistry
{
    private static final String CLASS = PluginRegistry.class.getName();

    /**
     * Fallback classes for three kinds, used by initPlugin when nothing of that kind was
     * configured or already initialized.
     */
    private static final Map DEFAULTS = Map.of(ThreadPool.class.getName(), "com.ibm.rmi.iiop.ThreadPoolImpl",
            ReaderPool.class.getName(), "com.ibm.rmi.iiop.ReaderPoolImpl", Transport.class.getName(), "com.ibm.rmi.iiop.SocketTransport");

    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Kind name to plugins created but not yet initialized. A plugin appears in the list of every
     * kind it implements.
     */
    private final Map unloaded = new HashMap();
    /**
     * Kind name to initialized plugins in insertion order, so getInstance returns the first one
     * initialized for that kind.
     */
    private final Map loaded = new LinkedHashMap();
    /**
     * Every initialized plugin, in order. The result of adding to it decides whether init
     * proceeds.
     */
    private final Set initialized = new LinkedHashSet();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public synchronized void instantiatePlugins(List classNames)
    {
        for (Object name : classNames)
        {
            try
            {
                // A class that fails to load, construct or cast to Plugin is logged and skipped,
                // so the remaining names are still created.
                file(unloaded, create((String) name));
            }
            catch (Exception ex)
            {
                Trc.ffdc(ex, CLASS, "instantiatePlugins");
            }
        }
    }

    private static Plugin create(String className) throws Exception
    {
        // The class must declare an accessible no-argument constructor.
        return (Plugin) javax.rmi.CORBA.Util.loadClass(className, null, null).getDeclaredConstructor().newInstance();
    }

    private static void file(Map map, Plugin plugin)
    {
        for (Object kind : kinds(plugin.getClass(), new LinkedHashSet()))
        {
            List list = (List) map.get(kind);
            if (list == null)
                map.put(kind, list = new ArrayList());
            list.add(plugin);
        }
    }

    /**
     * The names of the plugin interfaces a class implements, Plugin included.
     */
    private static Set kinds(Class c, Set kinds)
    {
        // Walks the superclasses and, recursively, their superinterfaces, so an interface
        // inherited indirectly still counts. A class implementing an interface X that extends
        // Plugin is filed under both X and Plugin.
        for (; c != null; c = c.getSuperclass())
            for (Class i : c.getInterfaces())
            {
                // Interfaces not derived from Plugin are not added, but they are still searched in
                // case they extend a plugin interface.
                if (Plugin.class.isAssignableFrom(i))
                    kinds.add(i.getName());
                kinds(i, kinds);
            }
        return kinds;
    }

    /**
     * The plugins of this kind not yet initialized, or null if there are none.
     */
    public synchronized List getUnloadedInstanceList(String kind)
    {
        List list = (List) unloaded.get(kind);
        // An empty list, left behind once all of its plugins are initialized, is also reported as
        // null.
        return list == null || list.isEmpty() ? null : list;
    }

    /**
     * Initializes the plugins of this kind; ThreadPool, ReaderPool and Transport get the default
     * class when none is configured.
     */
    public synchronized void initPlugin(String kind)
    {
        List list = getUnloadedInstanceList(kind);
        // The default is created only when no unloaded plugin of the kind exists and none has been
        // initialized, so a configured plugin always takes precedence.
        if (list == null && DEFAULTS.containsKey(kind) && getInstance(kind) == null)
        {
            try
            {
                list = List.of(create((String) DEFAULTS.get(kind)));
            }
            catch (Exception ex)
            {
                Trc.ffdc(ex, CLASS, "initPlugin");
                // Unlike a configured plugin, a default that cannot be created is raised as
                // INITIALIZE after logging rather than skipped.
                throw new org.omg.CORBA.INITIALIZE("Default plugin for " + kind + ": " + ex, 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
        }
        if (list != null)
            for (Object plugin : list.toArray())
                init((Plugin) plugin);
    }

    private void init(Plugin plugin)
    {
        // A plugin filed under several kinds can reach this point more than once; only the first
        // call initializes it.
        if (!initialized.add(plugin))
            return;
        // The plugin is removed from every unloaded list before its init runs, so no kind's list
        // goes on offering it.
        for (Object l : unloaded.values())
            ((List) l).remove(plugin);
        plugin.init(orb);
        // The plugin is filed under its kinds in loaded only after its init has returned.
        file(loaded, plugin);
    }

    public synchronized void initPlugins()
    {
        // Both levels are copied to arrays because init removes plugins from these lists while
        // they are being walked.
        for (Object l : unloaded.values().toArray())
            for (Object plugin : ((List) l).toArray())
                init((Plugin) plugin);
    }

    public synchronized Plugin getInstance(String kind)
    {
        List list = (List) loaded.get(kind);
        // With several plugins of one kind, the first one initialized is returned.
        return list == null ? null : (Plugin) list.get(0);
    }

    public synchronized Plugin[] getInstances(String kind)
    {
        List list = (List) loaded.get(kind);
        return list == null ? new Plugin[0] : (Plugin[]) list.toArray(new Plugin[0]);
    }

    public synchronized Plugin[] getInstances()
    {
        return (Plugin[]) initialized.toArray(new Plugin[0]);
    }

    public synchronized String toString()
    {
        return "PluginRegistry " + loaded;
    }
}
