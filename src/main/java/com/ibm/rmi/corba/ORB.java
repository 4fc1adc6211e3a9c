/*
 * Implements the shared core of the ORB. set_parameters collects settings from orb.properties
 * files, system properties, ORB.init properties and command-line or applet parameters.
 * orbParameters then parses those settings into fields, chooses between the pluggable transport
 * and the Channel Framework, initializes plugins, interceptors and initial references, and moves
 * the state from NOTREADY through ACTIVE to INITIALIZED. Once the ORB is initialized, the public
 * CORBA operations (connection, stringification, dynamic invocation, TypeCode and Any creation,
 * value and policy factories) call checkState before they act. propManagers records which
 * PropertyManager owns each property name, and subclasses supply the GIOP and CDR stream
 * factories.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.AsynchronousServantPlugin;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.SocketTimerThread;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Common ORB implementation: property parsing, plugin and interceptor
 * initialization, dynamic invocation, type code creation and
 * initial reference handling.
 *
 * set_parameters must be called right after this object is instantiated
 * so that it can be initialized.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider
{

    /**
     * Class name passed to every Trc call as the source identifier of the trace entry.
     */
    private static final String CLASS = ORB.class.getName();

    /**
     * Fully qualified plugin interface names also serve as the keys under which the plugin
     * registry stores instances; getPlugin and the cached plugin getters look plugins up by these
     * strings.
     */
    public static final String LSD_PLUGIN = LSDPlugin.class.getName();
    public static final String PMI_PLUGIN = PMIPlugin.class.getName();
    public static final String ASYNCH_PLUGIN =
            AsynchronousServantPlugin.class.getName();

    public static final String WLM_PLUGIN = WLMPlugin.class.getName();

    public static final String J2EE_CONTAINER_PLUGIN =
            J2EEContainerPlugin.class.getName();

    /**
     * Private plugin keys for the two transport stacks. The thread pool, reader pool and transport
     * keys are used by the pluggable transport, the two channel keys by the Channel Framework, and
     * decideTransportMode checks which of them were configured.
     */
    private static final String THREADPOOL_PLUGIN =
            ThreadPool.class.getName();
    private static final String TRANSPORT_PLUGIN =
            Transport.class.getName();
    private static final String READERPOOL_PLUGIN =
            ReaderPool.class.getName();
    private static final String IIOPCHANNEL_PLUGIN =
            IIOPChannelPlugin.class.getName();
    private static final String GIOPCHANNEL_PLUGIN =
            GIOPChannelPlugin.class.getName();

    /**
     * initializePrereqPlugins initializes these in array order before anything else, so the PMI
     * plugin starts before the property manager and the asynchronous servant plugin.
     */
    private static final String[] FIRST_PREREQ_PLUGINS = {
                                 PMIPlugin.class.getName(),
                                 PropertyManager.class.getName(),
                                 AsynchronousServantPlugin.class.getName()};

    /**
     * Subcontract initialization is a separate second step; the default subcontracts can be
     * registered only after it.
     */
    private static final String[] SECOND_PREREQ_PLUGINS = {
                                 SubcontractInit.class.getName()};


    /* instance fields */

    private Vector _dynamicRequests = new Vector();
    /**
     * notifyResponse sets this and get_next_response waits on it, so a caller blocked for a
     * deferred reply rescans the queue when a reply arrives.
     */
    SynchVariable _svResponseReceived = new SynchVariable();

    /**
     * Bootstrap host and port, filled by parseProperties from com.ibm.CORBA.BootstrapHost and
     * BootstrapPort or from their deprecated OMG names. The port defaults to
     * defaultInitialServicesPort.
     */
    protected String ORBInitialHost = null;
    protected int ORBInitialPort;
    /**
     * Listener host and port. The port stays 0 unless ListenerPort or a listen endpoint supplies
     * one, and only in that case does set_parameters call initTransports.
     */
    protected String ORBServerHost = null;
    protected int ORBServerPort = 0;
    /**
     * Set only by the applet form of set_parameters, from the applet code base; in applet mode
     * defaultBootstrapHost returns appletHost.
     */
    protected String appletHost = null;
    protected URL appletCodeBase = null;
    /**
     * Native code sets advertised through getCodeSetComponentInfo. parseORBCharEncoding and
     * parseORBWCharDefault may replace the defaults, and wcharDefault stays 0 unless
     * ORBWCharDefault names UCS2 or UTF16.
     */
    protected int charEncoding = CodeSetMapping.ISO_8859_1;
    protected int wcharEncoding = CodeSetMapping.UCS_2;
    protected int wcharDefault = 0x00000000;
    /**
     * Stays -1 unless org.omg.CORBA.ORBServerId, or the deprecated com.ibm.CORBA.ServerId copied
     * onto it, is set; it is never parsed in applet mode.
     */
    private int serverId = -1;
    private String orbId = null; // the corresponding property default is null
    private boolean noProprietaryActivation;

    /**
     * Raw inputs of set_parameters. readProperties reads arguments and initProps, or initApplet in
     * applet mode, as the last sources, which have the highest precedence.
     */
    protected String[] arguments = null;
    protected Properties initProps = null;
    protected Applet initApplet = null;
    /**
     * Buffer sizing. fragmentSize and largeDataBufferSize start at the encoder default size, and
     * orbParameters builds a BufferPool only for a parsed size that is positive and differs from
     * that default. The list sizes cap how many buffers each pool holds.
     */
    protected int bufferSize = 2048;
    protected int fragmentSize = EncoderOutputStream.getDefaultBufferSize();
    protected int largeDataBufferSize = fragmentSize;
    protected int outputBufferListSize = 100;
    protected int outputLargeDataBufferListSize = 20;
    protected boolean useLocateRequest = false;
    /**
     * A value of 0 means the server socket backlog is not set; parseServerSocketQueueDepth raises
     * any other value to at least MIN_SOCKET_QUEUE_DEPTH.
     */
    protected int queueDepth = 0;
    /**
     * Holds 0, 1 or 2, the index of false, true or always in com.ibm.CORBA.DynamicStubs.
     * useProxyStubs tests for more than 0 and forceProxyStubs for more than 1.
     */
    protected int proxyStubs = 0;
    private boolean alwaysUseOMG4796 = false;
    private boolean useOMG5689 = true;
    private boolean allowUserInterrupt = false;
    /**
     * Both become true only when com.ibm.CORBA.DisableOMG3681 is true. They gate sending and
     * receiving GIOP 1.0 wchars through allowSendingGiop10Wchars and allowReceivingGiop10Wchars.
     */
    private boolean enableWCharSend = false;
    private boolean enableWCharReceive = false;
    /**
     * pluginRegistry and interceptorManager are created in orbParameters, and subcontractRegistry
     * in the constructor. objectResolver comes only from the com.ibm.CORBA.ObjectResolver entry of
     * the ORB.init properties, and both register overloads fail while it is null.
     */
    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    protected InterceptorManager interceptorManager;
    protected ObjectResolver objectResolver = null;

    /**
     * Value is in seconds, and 0 means no write timeout; parseProperties forces it to 0 in Channel
     * Framework mode.
     */
    public int getSocketWriteTimeout()
    {
        return socketWriteTimeout;
    }
    /**
     * Null unless orbParameters started a timer thread because socketWriteTimeout was positive.
     */
    public SocketTimerThread getSocketTimer()
    {
        return socketTimer;
    }

    public PluginRegistry pluginRegistry()
    {
        return pluginRegistry;
    }

    /**
     * checkState(false) throws BAD_INV_ORDER before orbParameters sets ACTIVE or once the ORB is
     * INACTIVE, and throws OBJECT_NOT_EXIST once it is destroyed. The variant below skips these
     * checks.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager()
    {
        checkState(false);
        return interceptorManager;
    }

    /** Access to the interceptor manager without checking ORB state. Use with care.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck()
    {
        return interceptorManager;
    }

    /**
     * Creates the shared DisconnectedDelegate on first use and returns that same instance
     * afterwards. disconnect and objectToIOR treat a stub that holds it as not connected.
     */
    public DisconnectedDelegate getDisconnectedDelegate()
    {
        if (null == disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }
    /**
     * Initializes each named plugin through the registry, in array order; what initPlugin does for
     * an absent plugin is decided by PluginRegistry.
     */
    private void initializePrereqPlugins(String [] plugins)
    {
        // Go thru all the Plugins and and initialize them if they are needed

        int arrayLen = plugins.length;
        for (int i = 0; i < arrayLen; ++i)
        {
            pluginRegistry.initPlugin(plugins[i]);
        }
    }

    /**
     * Initializes the thread pool plugin and installs its instance through setThreadPool.
     * setThreadPool throws NullPointerException if the registry holds no instance.
     */
    private void initializeThreadPoolPlugin()
    {
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
        setThreadPool((ThreadPool) pluginRegistry
                .getInstance(THREADPOOL_PLUGIN));
    }

    /**
     * True unless the IIOP channel plugin reported NEVER; the pluggable path leaves the default
     * ALWAYS in place.
     */
    public boolean useWorkQueue()
    {
        return workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER;
    }

    /**
     * Brings up the plugins the rest of initialization depends on, in a fixed order, and installs
     * the pools for the chosen transport. decideTransportMode must already have run so that useCFW
     * returns the final mode.
     */
    private void initializePrereqPlugins()
    {
        // Initialize the PMI, property manager and asynchronous servant
        // plugins first, in that order
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);

        // register our default subcontracts

        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);
        // Default subcontracts can be registered only after SubcontractInit, the second
        // prerequisite, has been initialized.
        getSubcontractRegistry().registerDefaultSubcontracts();

        // The class must be exactly ServerDelegate, so a subclass of it does not qualify; only
        // then is the bootstrap server created.
        if( getSubcontractRegistry().getServerSubcontract( 0 ).getClass() == ServerDelegate.class )
            ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);

        // On the Channel Framework path the GIOP channel is initialized before the IIOP channel,
        // and the IIOP plugin's work queue policy then decides whether a thread pool exists at
        // all. Example: with policy NEVER, fThreadPool stays null and getThreadPool later throws
        // NullPointerException.
        if (useCFW())
        {
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);
            // getPlugin runs checkState, which passes here because orbParameters has already set
            // ACTIVE.
            this.workQueueUsePolicy = ((IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();
            if (useWorkQueue())
            {
                initializeThreadPoolPlugin();
            }
            setTransportMode();
        }
        else
        {
            // On the pluggable path the thread pool and reader pool come first. The transport mode
            // is applied before the transport plugin is initialized and handed to the
            // TransportManager.
            initializeThreadPoolPlugin();

            pluginRegistry.initPlugin(READERPOOL_PLUGIN);
            setReaderPool((ReaderPool) pluginRegistry
                    .getInstance(READERPOOL_PLUGIN));

            setTransportMode();
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
            setTransport((Transport) pluginRegistry
                    .getInstance(TRANSPORT_PLUGIN));
        }

        if (Trc.enabled())
        {
                Trc.info(Trc.FINE,
                this.pluginRegistry, CLASS, "initializePrereqPlugins:656");
        }

    }

    /**
     * Initializes every plugin the registry still holds. It runs last in orbParameters, after the
     * DynAnyFactory and the interceptors are set up.
     */
    private void initializePlugins()
    {
        pluginRegistry.initPlugins();
        if (Trc.enabled())
        {
                Trc.info(Trc.FINE,
                this.pluginRegistry, CLASS, "initializePlugins:667");
        }
    }

    /**
     * Registers CodecFactory and PICurrent as initial references. It then runs runPreInit over the
     * collected initializer class names and runPostInit over the resulting stacks, and finally
     * passes the PICurrent to initComplete.
     */
    protected void initializeInterceptors(List interceptorClasses)
    {
        if (Trc.enabled())
            Trc.begin(Trc.FINE, CLASS, "initializeInterceptors:678");

        CodecFactoryImpl factory = new CodecFactoryImpl(this);
        CurrentImpl current = new CurrentImpl(this);

        // An InvalidName from either registration becomes CORBA INTERNAL with COMPLETED_NO, which
        // fails ORB initialization.
        try {
            this.register_initial_reference("CodecFactory", factory);
            this.register_initial_reference("PICurrent", current);
        } catch (org.omg.CORBA.ORBPackage.InvalidName invalidName) {
            Trc.ffdc(invalidName, CLASS, "initializeInterceptors:689");
            throw new org.omg.CORBA.INTERNAL(
                "initializeInterceptors:" + invalidName.toString(),
                1229125016,
                CompletionStatus.COMPLETED_NO);
        }

        // getInterceptorManager runs checkState, so this call depends on orbParameters having set
        // ACTIVE.
        final InterceptorManager iManager =
        (InterceptorManager)this.getInterceptorManager();

        List preInitStacks = iManager.runPreInit(interceptorClasses);
        iManager.runPostInit(preInitStacks);
        iManager.initComplete(current);

        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "initializeInterceptors:708");
    }

    /**
     * Creates a DynAnyFactory bound to this ORB and publishes it as the DynAnyFactory initial
     * reference; any failure aborts initialization with INTERNAL.
     */
    private void initializeDynAnyFactory()
    {
        if (Trc.enabled())
            Trc.begin(Trc.FINE, CLASS, "initializeDynAnyFactory:720");

        try {
            DynAnyFactoryImpl factory = new DynAnyFactoryImpl(this);
            this.register_initial_reference( "DynAnyFactory", factory );
        } catch( Exception ex ) {
            Trc.ffdc(ex, CLASS, "initializeDynAnyFactory:728");
            throw new org.omg.CORBA.INTERNAL(
                "initializeDynAnyFactory:" + ex.toString(),
                1229125016,
                CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled(5))
            Trc.complete(Trc.FINE, CLASS, "initializeDynAnyFactory:735");
    }

    /**
     * Initialize the root POA and register "POACurrent" and "RootPOA"
     * as initial references.
     */
    private synchronized void initializePOA() {

        if (Trc.enabled())
            Trc.begin1(Trc.FINE, Trc.clz(rootPOA), CLASS,
                       "initializePOA:746");

        // Only the first call creates the root POA. Because the method is synchronized and
        // rechecks rootPOA, two concurrent resolve_initial_references callers cannot both create
        // one. POACurrent is registered before the root POA is built and registered as RootPOA.
        if (rootPOA == null) {

            try {
                register_initial_reference("POACurrent", new POACurrent());
                rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this);

                register_initial_reference("RootPOA", rootPOA);
            } catch(Exception ex) {
                Trc.ffdc(ex, CLASS, "initializePOA:758");
                throw new org.omg.CORBA.INTERNAL(
                    "initializePOA:" + ex.toString(),
                    1229125016,
                    CompletionStatus.COMPLETED_NO);
            }
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINE, Trc.clz(rootPOA), CLASS,
                         "initializePOA:765");
    }

    /**
     * Holds trace that a buffering logger wrote before the RAS manager was installed;
     * traceBufferedTrace replays it once and then drops it.
     */
    private static BufferedTrcLogger traceBuffer = null;

    /**
     * Process-wide flag. initializeORBRas installs loggers only on its first call, and later ORBs
     * keep those loggers.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Installs the message and trace loggers from the named ORBRasManager class.
     * DefaultORBRasManager is used when the name is null or empty, or when the class cannot be
     * loaded or instantiated. Example: a misspelled class name prints an error and a stack trace
     * to System.err, and initialization continues with the default manager.
     */
    private static void initializeORBRas( String rasImpl, boolean isRunningInApplet )
    {

        synchronized( ORBRasInitialized )
        {
            if( ORBRasInitialized.booleanValue() )
            {
                return;
            }

            boolean useDefaultImpl = (rasImpl == null || rasImpl.equals(""));
            ORBRasManager rm = null;

            if( ! useDefaultImpl )
            {
                try {
	                Class rmClazz = Util.loadClass( rasImpl, null, null );
	                rm = (ORBRasManager)rmClazz.newInstance();
	            } catch( Exception ex ) {
	                useDefaultImpl = true;
	                System.err.println( "Could not start RAS Manager " + rasImpl );
	                ex.printStackTrace();
	            }
            }

            if( useDefaultImpl )
            {
                rm = new DefaultORBRasManager();
            }

            // A logger that buffered its output is kept so that traceBufferedTrace can replay its
            // content into the new logger.
            if( Trc.logger() instanceof BufferedTrcLogger ) {
                traceBuffer = (BufferedTrcLogger)Trc.logger();
            }

            // The old logger is switched off before it is replaced; parseDebugProperties later
            // decides whether the new loggers log.
            Trc.logger().setLogging( false );

            Trc.msgLogger( rm.createOrbMsgLogger( "IBM", "JDK", "ORB", "ORBRas" ));
            Trc.logger( rm.createOrbTrcLogger( "IBM", "JDK", "ORB", "ORBRas" ));
            Trc.inApplet( isRunningInApplet );

            ORBRasInitialized = Boolean.TRUE;
        }
    }

    protected int getServerId()
    {
        return serverId;
    }

    protected String getORBId()
    {
        return orbId;
    }

    /**
     * Routes the key to the PropertyManager that last claimed it in readProperties; a null or
     * unclaimed key gives null.
     */
    protected String getProperty(String p)
    {
        if(p != null && propManagers.containsKey(p)) {
            return ((PropertyManager)propManagers.get(p)).getProperty(p);
        } else
            return null;
    }

    /**
     * Returns false when no manager owns key.
     */
    public boolean setProperty(String key, String value)
    {
        // Uses the same routing as getProperty, and the owning manager decides whether to accept
        // the value; a null or unclaimed key gives false.
        if(key != null && propManagers.containsKey(key)) {
            return ((PropertyManager)propManagers.get(key)).setProperty(key, value);
        } else
            return false;
    }

    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost()
    {
        return ORBServerHost;
    }

    /**
     * Returns null when LocalHost was not given and no listen endpoint host replaced the
     * discovered address, so callers can tell an explicit host from a default one.
     */
    public String getUserSpecifiedLocalHost()
    {
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    protected int getBootstrapPort() {
        return ORBInitialPort;
    }

    /**
     * Returns the URL that parseInitialReferencesURL handed to the initial reference client, if
     * there was one.
     */
    protected URL getInitialReferencesURL() {
        return initialReferenceClient.getServicesURL();
    }

    public synchronized int getListenerPort()
    {
        return ORBServerPort;
    }

    public boolean usingEndpointHost()
    {
        return usingEndpointHost;
    }

    public boolean usingEndpointPort()
    {
        return usingEndpointPort;
    }

    /**
     * Guarded by fThreadPoolKey. It stays null on the Channel Framework path when the work queue
     * policy is NEVER.
     */
    private ThreadPool     fThreadPool = null;
    private Boolean        fThreadPoolKey = new Boolean(true);
    /**
     * Throws NullPointerException with a localized message while no pool is installed. A caller in
     * Channel Framework mode with policy NEVER therefore gets that exception.
     */
    public ThreadPool getThreadPool()
    {
        // The null check is done without the lock; the value is read under it
        if ( fThreadPool == null)
        {
            String msg = Utility.getMessage("ORB.NullgetThreadPool");

            if (Trc.enabled())
            {
                Trc.fail(msg, " useWorkQueue=", Trc.str(useWorkQueue()), CLASS, "getThreadPool:978");
            }

            throw new NullPointerException(msg);
        }

        synchronized (fThreadPoolKey)
        {
            return fThreadPool;
        }
    }

    /**
     * Rejects null outright. A different pool replaces the current one under fThreadPoolKey after
     * the old pool's cleanup has run; setting the same instance again does not clean it up.
     */
    protected void setThreadPool(ThreadPool newThreadPool)
    {
        if (newThreadPool == null)
        {
            String msg = Utility.getMessage("ORB.NullsetThreadPool");

            if (Trc.enabled())
            {
                Trc.fail(msg, CLASS, "setThreadPool:999");
            }
            throw new NullPointerException(msg);
        }

        // Replace the thread pool atomically, cleaning up the previous one
        synchronized (fThreadPoolKey)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINE, "Setting ThreadPool plugin=", newThreadPool,
                        CLASS, "setThreadPool:1005");
            }
            if (newThreadPool != fThreadPool)
            {
                if (fThreadPool != null)
                {
                    fThreadPool.cleanup();
                }
            }
            fThreadPool = newThreadPool;
        }
    }

    /**
     * Guarded by fReaderPoolKey; only the pluggable transport path installs a reader pool.
     */
    private ReaderPool fReaderPool = null;
    private Boolean    fReaderPoolKey = new Boolean(true);
    /**
     * Same contract as getThreadPool: it throws NullPointerException until setReaderPool has run,
     * which in Channel Framework mode never happens here.
     */
    public ReaderPool getReaderPool()
    {
        if ( fReaderPool == null)
        {
            String msg = Utility.getMessage("ORB.NullgetReaderPool");

            if (Trc.enabled())
            {
                Trc.fail(msg, CLASS, "getReaderPool:1037");
            }

            throw new NullPointerException(msg);
        }

        synchronized (fReaderPoolKey)
        {
            return fReaderPool;
        }
    }

    /**
     * Unlike setThreadPool, this replaces the previous reader pool without cleaning it up.
     */
    private void setReaderPool(ReaderPool newReaderPool)
    {
        if (newReaderPool == null)
        {
            String msg = Utility.getMessage("ORB.NullsetReaderPool");

            if (Trc.enabled())
            {
                Trc.fail(msg, CLASS, "setReaderPool:1057");
            }

            throw new NullPointerException(msg);
        }

        synchronized (fReaderPoolKey)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINE, "Setting reader pool plugin = ",
                        newReaderPool, CLASS, "setReaderPool:1063");
            }
            fReaderPool = newReaderPool;
        }
    }

    private Boolean fTransportKey = new Boolean(true);

    /**
     * Rejects null, then installs the transport on the TransportManager that getTransport returns,
     * holding fTransportKey so two setters cannot interleave. The cast requires getTransport to
     * return a TransportManager.
     */
    protected void setTransport(Transport transport)
    {
        if (transport == null)
        {
            String msg = Utility.getMessage("ORB.NullsetTransport");

            if (Trc.enabled())
            {
                Trc.fail(msg, CLASS, "setTransport:1093");
            }

            throw new NullPointerException(msg);
        }

        synchronized (fTransportKey)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINE, "Setting Transport plugin = ", transport, CLASS, "setTransport:1100");
            }
            ((TransportManager)getTransport()).setTransport(transport);
        }
    }

    /**
     * Returns true if the Channel Framework transport mode is in use,
     * false for the pluggable transport.
     */
    public boolean useCFW()
    {
        // com.ibm.CORBA.TransportMode may set the mode in parseProperties, and decideTransportMode
        // then overrides it based on the configured plugins.
        return transportPolicy.getMode() == TransportPolicy.CFW;
    }

    /**
     * Property-name prefixes whose remainder is a class name; extractPlugins collects interceptor
     * initializer classes and plugin classes from keys that start with them.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Upper bounds and defaults passed to the bounded integer parser in parseProperties.
     * MAX_TIMEOUT keeps second values convertible to milliseconds in an int: 2147483 s * 1000 =
     * 2147483000 ms, just below Integer.MAX_VALUE (2147483647). The second-based getters therefore
     * cannot overflow.
     */
    private static final int MAX_TIMEOUT       = 2147483; // seconds == 24 days 20 hours
    private static final int MAX_RETRY_COUNT   = 10;      // how many times do we want to retry?
    private static final int MAX_RETRY_DELAY   = 60000;   // ms == 1 minute
    private static final int MAX_REQUEST_TIMEOUT = MAX_TIMEOUT;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = MAX_TIMEOUT;
    private static final int MAX_FRAGMENT_TIMEOUT = 600; // seconds == 10 minutes
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300; // seconds == 5 minutes
    private static final int MAX_CONNECT_TIMEOUT   = 300; // seconds == 5 minutes
    private static final int DEFAULT_MULTIPLICITY = 1;       // use 1 connection by default
    private static final int DEFAULT_HIGH_WATER_MARK = 240;  // how many connections do we start closing connections at
    private static final int DEFAULT_LOW_WATER_MARK = 100;   // how many connections do we keep open
    private static final int MIN_HIGH_WATER_MARK = 0;        // min number of connections we want to allow
    /**
     * Smallest nonzero server socket backlog that parseServerSocketQueueDepth accepts.
     */
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    protected ObjectResolver getObjectResolver()
    {
        return objectResolver;
    }

    /**
     * Registers obj through server subcontract 1 with no user key and the given profile. A missing
     * objectResolver is reported as OBJ_ADAPTER before any subcontract is touched, and any failure
     * while the reference is created is wrapped in OBJ_ADAPTER.
     */
    public void register(org.omg.CORBA.Object obj, Profile profile)
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS, "register:1185");

        if (objectResolver == null)
        {
            if (Trc.enabled())
                Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1190");
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                    1229126548, CompletionStatus.COMPLETED_NO);
        }
        try
        {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, profile);
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "register:1203");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + ex.toString(),
                    1229126539, CompletionStatus.COMPLETED_NO);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINE, "File read successfully", CLASS, "register:1211");
    }

    /**
     * Wraps the raw key bytes in a UserKeyImpl and delegates to the UserKey overload.
     */
    public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile)
    {
        register(obj, new UserKeyImpl(key), profile);
    }

    /**
     * Same flow as the keyless overload, except that the caller's key is passed to server
     * subcontract 1 along with the object and profile.
     */
    public void register(org.omg.CORBA.Object obj, UserKey key, Profile profile)
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS, "register:1239");

        if (objectResolver == null)
        {
            if (Trc.enabled(5))
                Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1244");
            throw new OBJ_ADAPTER("error registering - objectResolver is null",
                    1229126549, CompletionStatus.COMPLETED_NO);
        }
        try
        {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(key, obj, profile);
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "register:1258");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + ex.toString(),
                    1229126540, CompletionStatus.COMPLETED_NO);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINE, CLASS, "register:1266");
    }

    /**
     * Delegates to disconnect and wraps every exception in a new OBJ_ADAPTER with COMPLETED_MAYBE,
     * including an OBJ_ADAPTER and any state error from checkState.
     */
    public void unregister(org.omg.CORBA.Object obj)
    {
        try
        {
            disconnect(obj);
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "unregister:1283");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + ex.toString(),
                    1229126541, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Runs before set_parameters, so the state is still NOTREADY. From here on the initial
     * reference client and the subcontract registry exist, while plugins, interceptors and
     * properties wait for orbParameters. The cast requires the concrete subclass to also be a
     * com.ibm.CORBA.iiop.ORB.
     */
    protected ORB() {

        super();
        initialReferenceClient = new InitialReferenceClient(this);

        // tell our subcontract registry about us
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry( (com.ibm.CORBA.iiop.ORB)this );
    }

    /**
     * Constructs an object reference (IOR) from a stringified
     * version (URL or IOR form ).
     * @param str A stringified object reference (IOR) or URL.
     * @return The reconstituted object reference.
     */
    public org.omg.CORBA.Object string_to_object(String str) {
        // Parses the string into an IOR, corbaloc or corbaname form, following URL indirections,
        // and resolves the result; createObjectURL decides which forms are accepted.
        checkState(false);
        return objectURLToObject( createObjectURL( str ) );
    }


    /**
     * Creates and resolves object reference from given ObjectURL.
     * @param url An ObjectURL from being created from a corbaloc or
     * corbaname string, or an IorURL created from an IOR string.
     * @return The object reference
     */
    public org.omg.CORBA.Object objectURLToObject(
            ObjectURL url) {
        // An IorURL resolves its embedded IOR; every other ObjectURL is resolved through the
        // Corbaloc type.
        checkState();
        if (url == null) {
            throw new BAD_PARAM("Cannot create object from null ObjectURL",
                1229124142, CompletionStatus.COMPLETED_NO);
        }

        if (url.isIOR())
            return ((IorURL)url).resolve( this );
        else
            return ((Corbaloc)url).resolve( this );
    }

    /**
     * Connects the object to this ORB so that it can be used remotely.
     */
    public void connect(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINER, obj.getClass().getName(), CLASS, "connect:4091");

        // connect, like every other checked operation, refuses to run before initialization or
        // after the ORB becomes INACTIVE or DESTROYED.
        checkState();

        try
        {
            // Server subcontract 0 builds the reference from the transport's server IIOP profile;
            // any failure becomes OBJ_ADAPTER with COMPLETED_NO.
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj,
                    getTransport().getServerIIOPProfile());
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "connect:4103");
            throw new org.omg.CORBA.OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + ex.toString(),
                1229126543,
                CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINER, CLASS, "connect:4112");
    }

    /**
     * Like connect, but when client callbacks are enabled the object
     * reference is created without a server profile.
     */
    public void internalConnect(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINER, obj.getClass().getName(), CLASS, "internalConnect:4121");

        // With client callbacks enabled, server subcontract 0 builds the reference with a null
        // profile. createCodeBaseServant uses this path, so the code base servant gets a server
        // profile only when callbacks are off.
        if (!this.clientCallback)
        {
            this.connect(obj);
            if (Trc.enabled(Trc.FINE))
                Trc.complete(Trc.FINER, CLASS, "internalConnect:4128");
            return;
        }
        try
        {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, obj, null);
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "internalConnect:4142");
            throw new org.omg.CORBA.OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + ex.toString(),
                1229126544,
                CompletionStatus.COMPLETED_NO);
        }
        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINER, "File read successfully", CLASS, "internalConnect:4151");
    }

    /**
     * Disconnects an object previously connected to this ORB.
     */
    public void disconnect(org.omg.CORBA.Object obj) {

        checkState();

        // Remove any stub cached for the tie first
        com.ibm.rmi.util.Utility.purgeStubForTie(obj);

        try {
            ObjectImpl stub;

            // A DynamicStub wraps the real stub, and the object key is carried by that stub's
            // delegate.
            if (obj instanceof DynamicStub)
                stub = ((DynamicStub)obj).getStub();
            else
                stub = (ObjectImpl)obj;

            Delegate d = stub._get_delegate();
            // An object that already holds the DisconnectedDelegate is treated as disconnected and
            // left alone.
            if (!(d instanceof DisconnectedDelegate)) {
                // The object key is recovered by marshalling the delegate back into an IOR, and
                // the server subcontract registered for that key destroys the reference.
                IOR ior = ((com.ibm.CORBA.iiop.ClientSubcontract)d).marshal();

                ObjectKey objectKey = ior.getProfile().getObjectKeyObject();

                    ServerSubcontract subcontract = getSubcontractRegistry().getServerSubcontract( objectKey );
                    if( subcontract == null )
                        throw new org.omg.CORBA.OBJ_ADAPTER( "Couldn't get subcontract for key " + objectKey,
                                1229126534,CompletionStatus.COMPLETED_MAYBE );
                    subcontract.destroyObjref( obj );
            }
        } catch( org.omg.CORBA.BAD_OPERATION ex ) {
            // if _get_delegate fails, it is not our disconnected delegate go on
        } catch( org.omg.CORBA.OBJ_ADAPTER ex ) {
            // An OBJ_ADAPTER from the key lookup is rethrown unchanged so the generic handler
            // below does not wrap it a second time.
            throw ex;
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "disconnect:4198");
            throw new org.omg.CORBA.OBJ_ADAPTER(
                "ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + ex.toString(),
                1229126545,
                CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /*******************************************************************
     * Applet Specific Methods                                          *
     *******************************************************************/

    @Override
    protected void set_parameters(Applet app, Properties props) {

        // In applet mode readProperties reads applet parameters instead of system properties and
        // command-line arguments, and the applet's host becomes the default bootstrap host.
        isRunningInApplet = true;
        initApplet = app;
        initProps = props;

        if (app != null) {
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }

        orbParameters( null, app, props );
    }


    /*******************************************************************
     * Application Specific Methods                                          *
     *******************************************************************/


    @Override
    protected void set_parameters(String[] args, Properties props) {

        // objectResolver can only be supplied here, through the ORB.init properties, before
        // orbParameters runs.
        isRunningInApplet = false;
        arguments = args;
        initProps = props;

        if( props != null )
        {
            objectResolver = (ObjectResolver) props.get(
                                 "com.ibm.CORBA.ObjectResolver");
        }

        orbParameters( args, null, props );

        // Transports start eagerly only when ListenerPort or a listen endpoint configured a port;
        // otherwise nothing is started here.
        if (!usingDefaultListenerPort)
        {
            getTransport().initTransports();
        }
    }


    /*******************************************************************
     * Applet and Application Methods                                   *
     *******************************************************************/

    /**
     * Initialize the ORB: read properties, load plugins and interceptors
     * and set the state to INITIALIZED.
     */
    private void orbParameters( String[] args,
                                Applet app,
                                Properties props )
    {


        // ACTIVE is set first because later steps reach checkState through getInterceptorManager
        // and getPlugin, which throw BAD_INV_ORDER while the state is NOTREADY.
        setState(ORB.ACTIVE);

        // new style plugin stuff
        pluginRegistry = new PluginRegistry( (com.ibm.CORBA.iiop.ORB)this );

        interceptorManager = new InterceptorManager(this);

        ArrayList initClasses	   = new ArrayList();
        ArrayList plugClasses	   = new ArrayList();
        Properties sysProps = getSysProps();

        // A fresh owner map is made for each initialization; readProperties records in it which
        // PropertyManager owns each property name.
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);
        // propList is the property set the built-in manager gathered, and parseProperties turns it
        // into field values.
        propList = orbPropMgr.getProperties();
        // Interceptor and plugin class names are collected from every source before properties are
        // parsed, so the plugin list is complete when instantiatePlugins runs.
        extractPlugins(initClasses, plugClasses, sysProps, props);
        parseProperties(propList);
        // Pools are built from the parsed sizes, and a size of 0 or equal to the encoder default
        // leaves the pool null. Example: FragmentSize=0 keeps bufferPool null.
        if (fragmentSize > 0 && fragmentSize != EncoderOutputStream.getDefaultBufferSize()) {
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
        }
        if (largeDataBufferSize > 0 && largeDataBufferSize != EncoderOutputStream.getDefaultBufferSize()) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINE,
                    "Creating a pool of ", Trc.str(largeDataBufferSize), "-byte buffers. "
                    + "The capacity of the pool is ", Trc.str(outputLargeDataBufferListSize),
                    CLASS, "orbParameters:1423");
            }
            largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize);
        }
            // decideTransportMode reads which plugin types instantiatePlugins registered, and
            // initializePrereqPlugins branches on the mode it chose, so these three calls must
            // stay in this order.
            instantiatePlugins( plugClasses );
        decideTransportMode();
        initializePrereqPlugins();

        // figure out the default bootstrap host and port and initRefsURLS
        initialReferenceClient.setDefaultRefs( args );
        // Bootstrap defaults are derived from the arguments first and from the ORB.init properties
        // second.
        initialReferenceClient.setDefaultRefsFromProperties( props );

        // The DynAnyFactory and the interceptors register their initial references before the
        // remaining plugins are initialized.
        initializeDynAnyFactory();
        initializeInterceptors( initClasses );
        initializePlugins();

        // Start the Socket Timer Thread, if it is being used
        if(socketWriteTimeout > 0) {
            // The timeout is in seconds and is converted with a long multiplication; the timer
            // watches the TransportManager's connection table. In Channel Framework mode
            // socketWriteTimeout is already 0 here, so no timer starts.
            socketTimer =
                new SocketTimerThread(((TransportManager)getTransport()).getConnectionTable(),
                                      socketWriteTimeout * 1000L);

            socketTimer.start();
        }

        // The ORB leaves ACTIVE only after every step above has succeeded; an exception from any
        // of them leaves it ACTIVE.
        setState(ORB.INITIALIZED);
    }

    /**
     * Derives the transport mode from which plugin types were configured. Example: the Transport
     * plugin together with either channel plugin throws INTERNAL with a message such as "Plugins X
     * and Y are not compatible with plugin Z." The Transport plugin alone selects PLUGGABLE, a
     * channel plugin alone selects CFW, and with neither the mode from TransportMode or the
     * default is kept.
     */
    private void decideTransportMode()
    {
        List tpList = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);

        List icList = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List gcList = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

        // The registry returns a non-null list for a plugin type that has been configured.
        boolean tpOn = tpList != null;
        boolean icOn = icList != null;
        boolean gcOn = gcList != null;

        if (tpOn)
        {
            if (icOn || gcOn)
            {
                StringBuffer sb = new StringBuffer("Plugin ");
                if (icOn)
                {   // IIOP
                    sb.append(IIOPCHANNEL_PLUGIN);
                    if (gcOn)
                    {   // +GIOP
                        // Inserting at index 6 turns "Plugin " into "Plugins " when both channel
                        // plugins clash.
                        sb.insert(6, 's').append(" and ").append(GIOPCHANNEL_PLUGIN);
                        sb.append(" are ");
                    }
                    else
                    {   // -GIOP
                        sb.append(" is ");
                    }
                }
                else
                {   // -IIOP
                    sb.append(GIOPCHANNEL_PLUGIN).append(" is ");
                }
                sb.append("not compatible with plugin ").append(TRANSPORT_PLUGIN).append(".");
                sb.append(" Review the specified ORB properties to resolve this conflict.");
                String msg = sb.toString();
                Trc.ffdc(msg,CLASS, "decideTransportMode:1503");
                throw new org.omg.CORBA.INTERNAL(msg,
                        1229125016,
                        CompletionStatus.COMPLETED_NO);
            }
            else
            {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
            }
        }
        else
        {
            if (icOn || gcOn)
            {
                transportPolicy.setMode(TransportPolicy.CFW);
            }
            else
            {
                transportPolicy.setMode(transportPolicy.getMode());
            }
        }
    }

    private void instantiatePlugins(List plugClasses)
    {
        // Install the new style plugins
        pluginRegistry.instantiatePlugins(plugClasses);
        if (Trc.enabled())
        {
                Trc.info(Trc.FINE,
                this.pluginRegistry, CLASS, "instantiatePlugins:1526");
        }
    }

    /**
     * Returns false for every argument, so loadSettingsFromArgs treats each -ORB option as a name
     * followed by a value.
     */
    private boolean singleParam( String p ) {
        return false;
    }

    // loads the props with command line settings
    private void loadSettingsFromArgs( Properties props,
                                       String[] args,
                                       String[] searchProps )
    {
        // Maps each "-ORBName value" pair to both org.omg.CORBA.ORBName and com.ibm.CORBA.Name.
        // Example: "-ORBBufferSize 8192" yields org.omg.CORBA.ORBBufferSize=8192 and
        // com.ibm.CORBA.BufferSize=8192, and loadSettings then keeps only the names in
        // searchProps. Null entries and arguments that do not start with -ORB are skipped.
        if( args == null )
            return;
        Properties tmpProps = new Properties();

        // convert to correct property names for loadSettings
        for( int i = 0 ; i < args.length ; i++ ) {

            if( args[i] == null  )
                continue;

            if( args[i].startsWith( "-ORB" )  ) {

                if( singleParam( args[i] ) ) {
                    tmpProps.put( "org.omg.CORBA." + args[i].substring( 1 ), args[i] );
                    tmpProps.put( "com.ibm.CORBA."+ args[i].substring( 4 ), args[i] );

                } else {
                    // A trailing option with no value, or with a null value, is dropped rather
                    // than read past the end of the array.
                    if( i + 1 >= args.length || args[i+1] == null )
                        continue;
                    tmpProps.put( "org.omg.CORBA." + args[i].substring( 1 ), args[i+1] );
                    tmpProps.put( "com.ibm.CORBA."+args[i].substring( 4 ), args[i+1] );
                    // The value has been consumed, so the loop resumes after it.
                    i++;
                }
            }
        }

        loadSettings( props, tmpProps, searchProps );
    }


    private void loadSettingsFromApplet( Properties props,
                                         Applet app,
                                         String[] searchProps,
                                         String[] filenameProps )
    {
        // Reads one applet parameter for each searched property name and merges the results, then
        // turns relative file-name properties into absolute URLs.
        if( app == null )
            return;

        Properties tmpProps = new Properties();

        for( int i = 0 ; i < searchProps.length ; i++ ) {
            String s = app.getParameter( searchProps[i] );
            if( s != null )
                tmpProps.put( searchProps[i], s );
        }

        loadSettings( props, tmpProps, searchProps );

        // file name properties are converted from relative to absolute URLs
        // using the document base
        for( int i = 0 ; i < filenameProps.length ; i++ ) {
            // This applies to whatever value props already holds, whichever source it came from. A
            // relative name such as orb.cfg is resolved against the document base into an absolute
            // URL string; a malformed combination leaves the value as it was.
            String file = props.getProperty( filenameProps[i] );
            if( file != null ) {
                URL fileURL = null;
                try {
                    fileURL = new URL( app.getDocumentBase(), file );
                    props.put( filenameProps[i], fileURL.toExternalForm() );
                } catch( MalformedURLException ex ) {}
            }
        }

    }

    /**
     * Keep AccessController out of the parse methods to avoid complicated conditions
     * on that code.
     */
    private static String getSystemProperty(final String name)
    {
        // Reads one system property inside a privileged block, so a security manager checks this
        // class's permissions rather than the caller's.
        String value = (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(name);
                }
        });
        return value;
    }

    /**
     * Returns system properties. Keep AccessController out of the parse methods to avoid complicated conditions
     * on that code.
     */
    private static Properties getSysProps()
    {
        Properties value = (Properties)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperties();
                }
        });
        return value;
    }

    /**
     * Builds the properties for one PropertyManager: pm claims every name in searchProps, then the
     * sources are merged so that later ones override earlier ones. Applications merge, in order,
     * orb.properties on the classpath, java.home/lib, user.home, the ORBPropertyFilePath file when
     * set, system properties, ORB.init properties and command-line arguments. Applets skip system
     * properties and the command line and apply applet parameters last.
     */
    protected Properties readProperties(PropertyManager pm, String[] searchProps, String[] filenameProps)
    {
        if (Trc.enabled())
        {
            Trc.begin1(Trc.FINE, pm == null ? null : pm.getClass().getName(), CLASS,
                    "readProperties:1677");
        }

        SourcedProperties props = new SourcedProperties( );
        // With no searched names there is nothing to claim or load, so an empty set is returned
        // and a null pm is accepted.
        if(searchProps == null || searchProps.length == 0)
            return props;

        if(pm == null)
            throw new BAD_PARAM("PropertyManager is null",
                    1229124129,
                    CompletionStatus.COMPLETED_NO);

        for(int i = 0, len = searchProps.length; i < len; i++) {
            // An earlier owner is told through override that pm takes the key over; the last
            // manager to read a key owns it for getProperty and setProperty.
            if(propManagers.containsKey(searchProps[i]))
                ((PropertyManager)propManagers.get(searchProps[i])).override(searchProps[i], pm);
            propManagers.put(searchProps[i], pm);
        }

        // Later sources override earlier ones

        final String orbFilePath = getSystemProperty("com.ibm.CORBA.ORBPropertyFilePath");

        // The path string is built even when ORBPropertyFilePath is unset, but the file is read
        // only when that property is non-empty.
        final String orbPropsFile = orbFilePath + File.separator + "orb.properties";
        final String javaREHome = System.getProperty("java.home") + File.separator + "lib" + File.separator + "orb.properties";
        final String propsFile = System.getProperty("user.home") + File.separator + "orb.properties";

        Properties p;

        if( ! isRunningInApplet )
        {
            // Each source is stamped with a label that the property traces report as the origin of
            // a value. Example: if BufferSize is among the searched names, BufferSize=4096 in
            // user.home's file and "-ORBBufferSize 8192" on the command line leave 8192, with
            // source "Command line args".
            props.setDefaultSource( "File: " + System.getProperty( "java.class.path", "Classpath_NOT_SET" ));
            p = loadPropertiesFromClasspath();
            loadSettings( props, p, searchProps );

            props.setDefaultSource( "File: " + javaREHome );
            p = loadPropsFromFile( javaREHome );
            loadSettings( props, p, searchProps );

            props.setDefaultSource( "File: " + propsFile );
            p = loadPropsFromFile( propsFile );
            loadSettings( props, p, searchProps );

            if (orbFilePath != null && !orbFilePath.isEmpty())
            {
                props.setDefaultSource( "File: " + orbPropsFile );
                p = loadPropsFromFile( orbPropsFile );
                loadSettings( props, p, searchProps );
            }

            props.setDefaultSource( "System properties" );
            p = getSysProps();
            loadSettings( props, p, searchProps );

            props.setDefaultSource( "ORB.init" );
            loadSettings( props, initProps, searchProps );

            props.setDefaultSource( "Command line args" );
            loadSettingsFromArgs( props, arguments, searchProps );
        } else {
            // must be running in an applet
            props.setDefaultSource( "File: " + System.getProperty( "java.class.path", "Classpath_NOT_SET" ));
            // Applets read the same files but never system properties or command-line arguments,
            // and their parameters are applied last.
            p = loadPropertiesFromClasspath();
            loadSettings( props, p, searchProps );

            props.setDefaultSource( javaREHome );
            p = loadPropsFromFile( javaREHome );
            loadSettings( props, p, searchProps );

            props.setDefaultSource( propsFile );
            p = loadPropsFromFile( propsFile );
            loadSettings( props, p, searchProps );

            if (orbFilePath != null && !orbFilePath.isEmpty())
            {
                props.setDefaultSource( "File: " + orbPropsFile );
                p = loadPropsFromFile( orbPropsFile );
                loadSettings(props, p, searchProps);
            }

            props.setDefaultSource( "ORB.init" );
            loadSettings( props, initProps, searchProps );

            props.setDefaultSource( "Applet parameter" );
            loadSettingsFromApplet( props, initApplet, searchProps, filenameProps );
        }

        props.setDefaultSource( null );
        if( Trc.enabled() && orbPropMgr != null )
        {
            orbPropMgr.traceProperties( props );
        }

        // com.ibm.CORBA.iiop.noLocalCopies is parsed here, on every call of readProperties, rather
        // than in parseProperties.
        checkForSupportedWASProperties( props );

        return props;
    }

    /**
     * Returns an empty Properties when the file does not exist. A read error is recorded through
     * Trc.ffdc and the object is returned as it stands. The read runs privileged, so file access
     * is checked against this class.
     */
    private Properties loadPropsFromFile( final String propsFile )
    {
        Properties properties = (Properties)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    if (Trc.enabled())
                    {
                        Trc.info(Trc.FINE, "Looking for file: '",
                                propsFile, "'", CLASS, "loadPropsFromFile:1784");
                    }
                    Properties props = new Properties();
                    try {
                        File file      = new File( propsFile );
                        if( !file.exists() )
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "File '",
                                        propsFile, "' not found", CLASS,
                                        "loadPropsFromFile:1790");
                            }
                            return props;
                        }

                        FileInputStream fis = new FileInputStream( file );
                        try {
                            props.load( fis );
                        } finally {
                            fis.close();
                        }
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "File '",
                                        propsFile, "' read successfully",
                                        CLASS, "loadPropsFromFile:1804");
                            }
                    } catch( IOException ex ) {
                            if (Trc.enabled())
                            {
                                Trc.warn("File '", propsFile,
                                    "' could not be read", CLASS,
                                    "loadPropsFromFile:1808");
                            }
                        Trc.ffdc( ex, CLASS, "loadPropsFromFile:1809" );
                    }
                    return props;
                }
        });
        return properties;
    }

    private void loadSettings(Properties props, Properties tmpProps, String[] searchProps)
    {
        loadSettings( props, tmpProps, searchProps, null );
    }


    // stomp old values unless the new value is null
    private void loadSettings( Properties props,
                               Properties tmpProps,
                               String[] searchProps,
                               String filter )
    {
        // Copies only the searched names present in tmpProps, so a missing value never erases one
        // from an earlier source. filter, when given, is a regular expression the name must match.
        // A name or value that fails the Validator length checks is dropped without any trace.
        if( tmpProps == null )
            return;

        for( int i = 0 ; i < searchProps.length ; i++ )
        {
            if (filter == null || searchProps[i].matches(filter)) {
                String s = tmpProps.getProperty( searchProps[i] );
                if( s != null )
                {
                    boolean keyValid = Validator.isValidPropertyKeyLength(searchProps[i]);
                    boolean valueValid = Validator.isValidPropertyValueLength(s);
                    if (keyValid && valueValid)
                    {
                        props.put( searchProps[i], s );
                    }
                }
            }
        }
    }


    /**
     * Reads orb.properties through the system class loader. A lookup exception or an absent
     * resource gives an empty set, and an IOException during loading is recorded while whatever
     * was read is returned.
     */
    private Properties loadPropertiesFromClasspath()
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, "Looking for file: '",
                    "orb.properties", "' on classpath", CLASS,
                    "loadPropsFromClasspath:1871");
        }
        Properties props = new Properties();
        InputStream is = null;

        try
        {
            is = ClassLoader.getSystemResourceAsStream("orb.properties");
        }
        catch (Exception e)
        {
            if (Trc.enabled())
            {
                Trc.warn(e, CLASS, "loadPropsFromClasspath1879");
            }
        }

        if (null == is)
        {
            if (Trc.enabled())
            {
                Trc.info(Trc.FINE, "File '", "orb.properties",
                        "' not found on classpath", CLASS,
                        "loadPropsFromClasspath:1885");
            }
            return props;
        }

        try
        {
            try
            {
                props.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException ex)
        {
            Trc.ffdc(ex, CLASS, "loadPropsFromClasspath:1896");
        }
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, "File '", "orb.properties",
                    "' read successfully from Classpath", CLASS,
                    "loadPropsFromClasspath:1900");
        }
        return props;
    }

    /**
     * Walks the same sources as readProperties, in the same order but without command-line
     * arguments or applet parameters, so a later source can disable a class an earlier one
     * enabled.
     */
    private void extractPlugins(List initClasses, List plugClasses, Properties sysProps, Properties orbInitProps)
    {
        final String javaREHome = getSystemProperty("java.home") + File.separator + "lib" + File.separator + "orb.properties";
        final String propsFile = getSystemProperty("user.home") + File.separator + "orb.properties";
        final String orbFilePath = getSystemProperty("com.ibm.CORBA.ORBPropertyFilePath");
        final String orbPropsFile = orbFilePath + File.separator + "orb.properties";
        extractPlugins(initClasses, plugClasses, loadPropertiesFromClasspath());
        extractPlugins(initClasses, plugClasses, loadPropsFromFile(javaREHome));
        extractPlugins(initClasses, plugClasses, loadPropsFromFile(propsFile));
        if (orbFilePath != null && !orbFilePath.isEmpty())
        {
            extractPlugins(initClasses, plugClasses, loadPropsFromFile(orbPropsFile));
        }
        extractPlugins(initClasses, plugClasses, sysProps);
        extractPlugins(initClasses, plugClasses, orbInitProps);
    }

    /**
     * For a key that starts with INIT_CLASS or PLUG_CLASS, the remainder of the key is a class
     * name. A value of "false" in any case removes that name from the list; any other value adds
     * it unless it is already present. An empty remainder is ignored. Example:
     * org.omg.PortableInterceptor.ORBInitializerClass.a.B=true in a file, followed by the same key
     * set to false in system properties, leaves a.B out.
     */
    private void extractPlugins(List initClasses, List plugClasses, Properties props)
    {
        if (props == null)
            return;
        Enumeration e = props.propertyNames();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            if (key.startsWith(INIT_CLASS))
            {
                String tmp = key.substring(INIT_CLASS.length());
                String property_value = (String) props.get(key);
                boolean enable_this_interceptor = true;
                if (property_value != null && property_value.equalsIgnoreCase("false"))
                    enable_this_interceptor = false;

                if (tmp.length() > 0)
                {
                    if (!enable_this_interceptor)
                    {
                        if (Trc.enabled())
                        {
                            Trc.info(Trc.FINE, "Disable interceptor: ", tmp, CLASS, "extractPlugins:1964");
                        }
                        try
                        {
                            initClasses.remove(tmp);
                        }
                        catch (IllegalArgumentException ia)
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "interceptor: ", tmp, " not on list", CLASS, "extractPlugins:1972");
                            }
                        }
                    }
                    else
                    {
                        if (initClasses.contains(tmp))
                        {
                            if (Trc.enabled())
                            {
                                Trc
                                    .warn("Already specified - skipping interceptor: ", tmp, tmp, "extractPlugins:1978");
                            }
                        }
                        else
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "Add interceptor: ", tmp, CLASS, "extractPlugins:1983");
                            }
                            initClasses.add(tmp);
                        }
                    }
                }
            }
            else if (key.startsWith(PLUG_CLASS))
            {
                String tmp = key.substring(PLUG_CLASS.length());
                String property_value = (String) props.get(key);
                boolean enable_this_plugin = true;
                if (property_value != null && property_value.equalsIgnoreCase("false"))
                    enable_this_plugin = false;

                if (tmp.length() > 0)
                {
                    if (!enable_this_plugin)
                    {
                        try
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "Disable Plugin: ", tmp, CLASS, "extractPlugins:2002");
                            }
                            plugClasses.remove(tmp);
                        }
                        catch (IllegalArgumentException ia)
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "Plugin ", tmp, " not on list", CLASS, "extractPlugins:2009");
                            }
                        }
                    }
                    else
                    {
                        if (plugClasses.contains(tmp))
                        {
                            if (Trc.enabled())
                            {
                                Trc.warn("Already specified - skipping plugin: ", tmp, CLASS, "extractPlugins:2015");
                            }
                        }
                        else
                        {
                            if (Trc.enabled())
                            {
                                Trc.info(Trc.FINE, "Add Plugin: ", tmp, CLASS, "extractPlugins:2020");
                            }
                            plugClasses.add(tmp);
                        }
                    }
                }
            }
        }
    }

    // key is the name of the property which replaces the deprecated one;
    // sourceProperty is the name of the deprecated property. If only the
    // deprecated property is set, its (optionally converted) value is copied
    // to key.
    private void checkForDeprecatedProperty( SourcedProperties props,
                                             String key, String sourceProperty  ) {
        checkForDeprecatedProperty( props, key, sourceProperty, null );
    }
    /**
     * Copies a deprecated property's value onto its replacement when the replacement is unset or
     * empty. Example: with only org.omg.CORBA.ORBInitialHost=h set, com.ibm.CORBA.BootstrapHost
     * becomes h, with a source ending "(org.omg.CORBA.ORBInitialHost: Deprecated)". When both are
     * set and differ ignoring case, the deprecated property is reported as clashing and the
     * replacement is kept. oldValue holds the replacement's value and newValue the deprecated one.
     */
    private void checkForDeprecatedProperty( SourcedProperties props,
                                             String key, String sourceProperty,
                                             HashMap valueConverter  ) {
        String oldValue = props.getProperty( key );
        String newValue   = props.getProperty( sourceProperty );
        String convertedSrcValue = null;
        // With a converter the deprecated value is mapped first, so sendCodeSetContext=true
        // becomes always. An unmapped value such as yes converts to null and is only warned about,
        // never copied.
        if (valueConverter != null) {
            convertedSrcValue = (String)valueConverter.get(newValue);
        }

        if (oldValue != null && !oldValue.equals("")) {
            // the replacing property is set - if the deprecated property has a
            // different value, log an error and ignore it
            if (newValue != null && !oldValue.equalsIgnoreCase(convertedSrcValue!=null?convertedSrcValue:newValue)) {
                // tracePropertyError also calls trace()
                orbPropMgr.tracePropertyError(sourceProperty, newValue, oldValue, props.getSource( sourceProperty ), "checkForDeprecatedProperty:2092",
                                              "Deprecated property '"+sourceProperty+"' clashes with property '"+key+"' - property ignored.");
            }
        } else {
            // the replacing property has not been set - use the deprecated one
            // if it has been, converting it as needed
            if (newValue != null) {
                String value;
                if (valueConverter != null) {
                    value = convertedSrcValue;
                } else {
                    value = newValue;
                }

                if (value == null) {
                    if (Trc.enabled())
                    {
                        Trc.warn("Invalid value (", newValue,
                            ") given for deprecated property ", sourceProperty,
                            ". The property will not be set.", CLASS,
                            "checkForDeprecatedProperty:2075");
                    }
                } else {
                    BuiltinPropertyManager.setSourcedProperty(props, key, value, BuiltinPropertyManager.getLatestSource(props)+" ("+sourceProperty+": Deprecated)");
                }
            }
        }
    }

    /**
     * Runs before the new names are parsed, so a value copied from a deprecated property is seen
     * by the parsers that follow.
     */
    private void checkForDeprecatedProperties(SourcedProperties props)
    {
        checkForDeprecatedProperty( props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost" );
        checkForDeprecatedProperty( props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort" );
        checkForDeprecatedProperty( props, "com.ibm.CORBA.InitialReferencesURL" , "org.omg.CORBA.ORBInitialServices" );
        checkForDeprecatedProperty( props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort" );
        checkForDeprecatedProperty( props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost" );
        checkForDeprecatedProperty( props, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap );
        checkForDeprecatedProperty( props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
    }

    /**
     * Only reports that the key is present; its value is still parsed later in parseProperties.
     */
    private void checkForUnimplementedProperty( Properties props, String key )
    {
        if( props != null && props.containsKey( key ) )
            Trc.ffdc( "PLEASE NOTE that '" + key + "' is currently not implemented and has no effect on ORB behaviour.", CLASS, "checkForUnimplementedProperty:2148" );
    }

    private void checkForUnimplementedProperties( Properties props )
    {
        checkForUnimplementedProperty( props, "org.omg.CORBA.ORBNoProprietaryActivation" );
    }

    private void checkForSupportedWASProperties( SourcedProperties props )
    {
        if( props.containsKey( "com.ibm.CORBA.iiop.noLocalCopies" ) )
        {
            noLocalCopies = parseBooleanProperty( noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies", props, "checkForSupportedWASProperties:2177" );
        }
    }

    /**
     * Attempts to discover default bootstrap host.
     * @return default bootstrap host
     */
    private String defaultBootstrapHost()
    {
        // In an applet the bootstrap host defaults to the code base host, otherwise to this
        // machine's address.
        return isRunningInApplet ? appletHost : defaultLocalHost();
    }

    /**
     * Attempts to discover default bootstrap port.
     * @return default bootstrap port
     */
    private int defaultBootstrapPort()
    {
        return defaultInitialServicesPort;
    }

    /**
     * Attempts to discover default local host.
     * @return default local host
     */
    private String defaultLocalHost()
    {
        // Returns the textual IP address from InetAddress.getLocalHost; if resolution fails,
        // initialization aborts with INTERNAL.
        try
        {
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            return hostAddress;
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "defaultLocalHost:2209");
            throw new org.omg.CORBA.INTERNAL(
                "defaultLocalHost:" + ex.toString(),
                1229124995,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Parse all the properties.
     * @param props properties instance containing all the property values.
     */
    private void parseProperties(Properties props)
    {
        // Parses all ORB settings into fields. Tracing is configured first so that every later
        // property is logged with its source, and deprecated names are copied before the new names
        // are read. Several values depend on ones parsed earlier: lowWaterMark is capped by
        // highWaterMark, and the socket write timeout depends on the transport mode.
        SourcedProperties sProps = toSourcedProperties(props);

        // The RAS manager is only used when debug output is not sent to stderr or stdout
        String debugOutput = sProps.getProperty("com.ibm.CORBA.Debug.Output");
        String trcImplName = null;
        // A RAS manager class is looked up only when debug output is not plain stderr or stdout.
        if (!"stderr".equals(debugOutput) && !"stdout".equals(debugOutput))
        {
            trcImplName = sProps.getProperty("com.ibm.CORBA.RasManager");
        }

        initializeORBRas(trcImplName, this.isRunningInApplet);
        String debugEnabled = parseDebugProperties(sProps);
        Version.logVersions();
        Version.checkVersions();
        // Replays any trace buffered before the loggers were installed, now that the debug
        // settings have switched tracing on or off.
        traceBufferedTrace();
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, "ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2277");
            checkForUnimplementedProperties(sProps);
        }

        BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

        traceDebugProperties(sProps, debugEnabled, "parseProperties:2289");
        checkForDeprecatedProperties(sProps);

        // ==================================================
        // read in other server properties
        serverKeepAlive = parseBooleanProperty(serverKeepAlive, "com.ibm.CORBA.EnableServerKeepAlive",
                sProps, "parseProperties:2298");

        codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled, "com.ibm.CORBA.CodebaseURLEnabled",
                sProps, "parseProperties:2301");

        isSINOClient = parseBooleanProperty(isSINOClient,
                "com.ibm.CORBA.SINOClient", sProps, "parseProperties:2306");

        // The value is bounded between 1 and the current value, so the default of 2 can only be
        // lowered.
        maxGIOPMinor = (byte)intParser.boundedValueOf(sProps, "com.ibm.CORBA.MaxGIOPMinor", 1,
                maxGIOPMinor,
                maxGIOPMinor, "parseProperties:2312", false);

        // set the initial target host and port that we want to connect to
        ORBInitialHost = parseStringProperty( sProps, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:2318" );
        ORBInitialPort = intParser.valueOf(sProps, "com.ibm.CORBA.BootstrapPort" , defaultBootstrapPort(), "parseProperties:2322");

        // LocalHost is parsed before the listen endpoints, so an endpoint host can override it
        // with a warning.
        parseLocalHost(sProps);
        parseListenerPort(sProps);
        parseInitialReferencesURL(sProps);
        parseORBCharEncoding(sProps);
        if (Trc.enabled())
        {
            traceCharEncoding();
        }
        parseORBWCharDefault(sProps);
        clientCallback = parseBooleanProperty(clientCallback,
            "com.ibm.CORBA.enableClientCallbacks", sProps, "parseProperties:2336");
        useLocateRequest = parseBooleanProperty(useLocateRequest,
            "com.ibm.CORBA.enableLocateRequest", sProps, "parseProperties:2340");
        noLocalInterceptors = parseBooleanProperty(noLocalInterceptors,
            "com.ibm.CORBA.NoLocalInterceptors", sProps, "parseProperties:2344");
        // BufferSize is bounded from 24 bytes upward, and FragmentSize below from 64 upward in
        // multiples of 8. The exact string "0" for FragmentSize is therefore tested before it
        // reaches that parser.
        bufferSize = intParser.boundedValueOf(sProps, "com.ibm.CORBA.BufferSize", 24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2348", false);

        // Parameter fragmentSize has special value of 0 which must be allowed.
        if("0".equals(sProps.getProperty("com.ibm.CORBA.FragmentSize")))
            fragmentSize = 0;
        else
            fragmentSize = intParser.boundedMultipleValueOf(sProps, "com.ibm.CORBA.FragmentSize", 64, Integer.MAX_VALUE, fragmentSize, 8, "bytes", "parseProperties:2357", false);

        // Parameter for limiting the number of buffers held by the bufferPool.
        outputBufferListSize = intParser.valueOf(sProps, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:2363");
        // Same for the large data buffer pool
        largeDataBufferSize = intParser.boundedMultipleValueOf(sProps, "com.ibm.CORBA.LargeDataBufferSize", EncoderOutputStream.getDefaultBufferSize(), Integer.MAX_VALUE, largeDataBufferSize, 8, "bytes", "parseProperties:2370", false);
        // The large-data pool needs at least one buffer; its buffer size is bounded from the
        // encoder default size upward in multiples of 8.
        outputLargeDataBufferListSize = intParser.boundedValueOf(sProps, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE, outputLargeDataBufferListSize,"parseProperties:2375", true);

        // The retry count is bounded to 1..10 and the delay to 0..60000 ms. The timeouts are in
        // seconds, with 0 meaning none, and their getters later multiply them by 1000.
        requestRetriesCount = intParser.boundedValueOf(sProps, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2380", false);
        requestRetriesDelay = intParser.boundedValueOf(sProps, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY, requestRetriesDelay, "ms", "parseProperties:2385", false);
        requestTimeout = intParser.boundedValueOf(sProps, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT, requestTimeout, "s", "parseProperties:2390", false);
        locateRequestTimeout = intParser.boundedValueOf(sProps, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s", "parseProperties:2396", false);
        fragmentTimeout = intParser.boundedValueOf(sProps, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s", "parseProperties:2402", false);
        connectTimeout = intParser.boundedValueOf(sProps, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT, connectTimeout, "s", "parseProperties:2407", false);

        if (!isRunningInApplet)
        {
            // The lower bound of -1 keeps the unset default inside the accepted range.
            serverId = intParser.boundedValueOf(sProps, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE, serverId, "parseProperties:2414", true);
        }

        // Without an explicit ConnectionMultiplicity the ORB runs in autonomic mode with 20
        // connections. An explicit value is bounded below by 1 and leaves autonomic mode off.
        if (sProps.get("com.ibm.CORBA.ConnectionMultiplicity") == null) {
            connectionMultiplicity = DEFAULT_AUTONOMIC_MULTIPLICITY;
            autonomicMode = true;
        } else
            connectionMultiplicity = intParser.boundedValueOf(sProps, "com.ibm.CORBA.ConnectionMultiplicity", DEFAULT_MULTIPLICITY, Integer.MAX_VALUE, connectionMultiplicity, "parseProperties:2425", true);
        highWaterMark = intParser.boundedValueOf(sProps, "com.ibm.CORBA.MaxOpenConnections", MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, "parseProperties:2433", false);
        // MinOpenConnections is capped by the MaxOpenConnections value just parsed, so
        // highWaterMark must be read first.
        lowWaterMark = intParser.boundedValueOf(sProps, "com.ibm.CORBA.MinOpenConnections", 0, highWaterMark, lowWaterMark, "parseProperties:2439", false);

        parseServerSocketQueueDepth(sProps, intParser);

        // Bounded to 0..2, where the field comment names 0 as KeyAddr.
        addressingDisposition = (short)intParser.boundedValueOf(sProps,
            "com.ibm.CORBA.GIOPAddressingDisposition", 0, 2, addressingDisposition, "parseProperties:2446", true);

        cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported",
            sProps, "parseProperties:2451");

        // Example: DynamicStubs=always gives index 2, so useProxyStubs and forceProxyStubs are
        // both true; an unknown value falls back to index 0.
        proxyStubs = parseStringPropertyIndex(sProps, "com.ibm.CORBA.DynamicStubs",
            new String[] {"false", "true", "always"}, 0, false, "parseProperties:2456");

        // parseThreadPoolSettings reconciles the thread pool size limits; the inactivity timeout
        // is parsed separately, in milliseconds from -1 upward.
        parseThreadPoolSettings(sProps, intParser);
        tpTimeOut = intParser.boundedValueOf(sProps, "com.ibm.CORBA.ThreadPool.InactivityTimeout", -1, Integer.MAX_VALUE, tpTimeOut, "ms", "parseProperties:2466", false);

        // True only for "always" (index 1); "once", an unknown value or no value at all gives
        // false.
        alwaysSendConnectionContexts = 1 == parseStringPropertyIndex(sProps, "com.ibm.CORBA.SendConnectionContexts", new String[] {"once", "always"}, 0, false, "parseProperties:2471");
        alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796,
            "com.ibm.CORBA.AlwaysUseOMG4796", sProps, "parseProperties:2475");

        useOMG5689 = parseBooleanProperty(useOMG5689,
            "com.ibm.CORBA.UseOMG5689", sProps, "parseProperties:2479");

        // TransportMode must be parsed before the check below reads the mode to decide whether to
        // discard the socket write timeout.
        parseTransportMode(sProps);

        // The socket write timeout is ignored when the Channel Framework is used
        socketWriteTimeout = intParser.boundedValueOf(sProps,
            "com.ibm.CORBA.SocketWriteTimeout", 0, MAX_TIMEOUT, socketWriteTimeout, "s", "parseProperties:2487", false);

        // A positive write timeout is discarded under the Channel Framework, so orbParameters
        // starts no SocketTimerThread.
        if (socketWriteTimeout > 0 && transportPolicy.getMode() == TransportPolicy.CFW)
        {
            Trc.ffdc("Disregarding SocketWriteTimeout value because ChannelFramework is "
                    + "used ", CLASS, "parseProperties");
            socketWriteTimeout = 0;
        }

        allowUserInterrupt = parseBooleanProperty(allowUserInterrupt,
                "com.ibm.CORBA.AllowUserInterrupt", sProps, "parseProperties:2499");

        // DisableOMG3681=true enables GIOP 1.0 wchars in both directions; false or no value leaves
        // both off.
        if (parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", sProps, "parseProperties:2502"))
        {
            enableWCharReceive = true;
            enableWCharSend = true;
        }

        orbId = parseStringProperty(sProps, "org.omg.CORBA.ORBId", null, "parseProperties:2508");
        // Listen endpoints are parsed after LocalHost and ListenerPort, so they take precedence
        // over both.
        parseListenEndpoints(sProps);

        noProprietaryActivation = parseBooleanProperty(
                noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", sProps, "parseProperties:2514");

        useSchema = parseBooleanProperty( useSchema, "com.ibm.CORBA.UseSchemaIDR", sProps, "parseProperties:2517" );

        sProps.setDynamicProperty("com.ibm.CORBA.CommTrace");
        interop.readProperties( );

        // Trace the properties that were not parsed.
        traceUnparsedProperties(sProps);
    }

    /**
     * Wraps plain Properties with the source label "[unknown]" so per-key source lookups still
     * work.
     */
    private SourcedProperties toSourcedProperties(Properties props)
    {
        if (props instanceof SourcedProperties)
        {
            return (SourcedProperties) props;
        }
        else
        {
            return new SourcedProperties(props, "[unknown]");
        }
    }

    /**
     * Logs each property that no parser read, one trace line per key, and only when tracing is on.
     */
    private void traceUnparsedProperties(SourcedProperties props)
    {
        Set unused = props.getUnusedProperties();
        Iterator it = unused.iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            if (Trc.enabled())
            {
                Trc.info(Trc.FINE, "The following property was not parsed " + "during ORB init: ", key, CLASS, "traceUnusedProperties:2562");
            }
        }
    }

    /**
     * Names of the debugging properties that parseDebugProperties and traceDebugProperties handle
     * specially.
     */
    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";
    private final String componentPropName = "com.ibm.CORBA.Debug.Component";

    /* debugPropName:
     *
     *      Special Case: Allows debug to be set using com.ibm.CORBA.Debug=trace|message
     */
    private String parseDebugProperties(SourcedProperties props)
    {
        // If tracing is already on from an earlier ORB in the process, this ORB's debug properties
        // are not applied at all.
        if (Trc.enabled())
        {
            this.debug = true;
            return "true (already enabled by an earlier ORB)";
        }

        String debugValue = Boolean.toString(this.debug);

        // Passing -1 and true means an unknown value is not reported as an error and falls through
        // to the boolean branch. Example: Debug=trace enables only trace, Debug=message only
        // messages, and Debug=true enables both and reads Debug.Component.
        switch (parseStringPropertyIndex(props, debugPropName, new String []{"trace", "message"}, -1, true, "parseDebugProperties:2610"))
        {
            case 0:
                debugValue = "trace";
                this.debug = true;
                Trc.logger().setLogging(true);
                Trc.msgLogger().setLogging(false);
                break;

            case 1:
                debugValue = "message";
                this.debug = true;
                Trc.logger().setLogging(false);
                Trc.msgLogger().setLogging(true);
                break;

            default:
                this.debug = parseBooleanProperty(this.debug, debugPropName, props, "parseDebugProperties:2627");
                if (this.debug)
                {
                    Trc.trace_comp_list = props.getProperty(componentPropName);
                    debugValue = "true";
                    Trc.logger().setLogging(true);
                    Trc.msgLogger().setLogging(true);
                }
                break;
        }

        // The output destination applies to both loggers, whatever the debug mode.
        String outputValue = props.getProperty(outputPropName);
        if (outputValue != null)
        {
            Trc.logger().setLoggingOutput(outputValue);
            Trc.msgLogger().setLoggingOutput(outputValue);
        }

        // A comma-separated list of property names that orbPropMgr is told to hide.
        String hpv = props.getProperty(hpvPropName);
        if (hpv != null)
        {
            for (StringTokenizer st = new StringTokenizer(hpv, ","); st.hasMoreElements(); ) {
                orbPropMgr.addHiddenProperty((String)st.nextElement());
            }
        }

        return debugValue;
    }

    /**
     * Traces the effective debug value and the raw output, component and hidden-property settings,
     * each with its source when set; the last three are traced only when present.
     */
    private void traceDebugProperties(SourcedProperties props, String debugValue, String method)
    {
        String value = props.getProperty(debugPropName);
        String src = props.getSource(debugPropName);
        if (value != null)
        {
            orbPropMgr.traceProperty(debugPropName, debugValue, src, method);
        }
        else
        {
            orbPropMgr.traceProperty(debugPropName, debugValue, method);
        }

        value = props.getProperty(outputPropName);
        src = props.getSource(outputPropName);
        if (value != null)
        {
            orbPropMgr.traceProperty(outputPropName, value, src, method);
        }

        value = props.getProperty(componentPropName);
        src = props.getSource(componentPropName);
        if (value != null)
        {
            orbPropMgr.traceProperty(componentPropName, value, src, method);
        }

        value = props.getProperty(hpvPropName);
        src = props.getSource(hpvPropName);
        if (value != null)
        {
            orbPropMgr.traceProperty(hpvPropName, value, src, method);
        }
    }

    /**
     * Static and synchronized because traceBuffer is shared by all ORBs. The buffer is replayed
     * only when tracing is on, but it is always cleared and dropped, so a replay happens at most
     * once per process.
     */
    private static synchronized void traceBufferedTrace()
    {
        if (Trc.enabled())
        {
            Trc.begin(Trc.FINE, CLASS, "traceBufferedTrace:2707");
        }

        if (traceBuffer != null)
        {
            if (Trc.enabled())
            {
                traceBuffer.traceTo(Trc.logger());
            }
            traceBuffer.clear();
            traceBuffer = null;
        }

        if (Trc.enabled())
        {
            Trc.complete(Trc.FINE, CLASS, "traceBufferedTrace:2717");
        }
    }

    /**
     * Example: ServerSocketQueueDepth=10 is nonzero and below 50, so it is parsed again with a
     * lower bound of 50. Both 0 and values of 50 or more pass unchanged.
     */
    private void parseServerSocketQueueDepth(SourcedProperties props, BuiltinPropertyManager.IntParser intParser)
    {
        queueDepth = intParser.valueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth", queueDepth, "parseServerSocketQueueDepth:2734");
        // queueDepth of 0 means don't set it. Only set a queueDepth > 0 to a minimum of MIN_SOCKET_QUEUE_DEPTH.
        if (queueDepth != 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH)
        {
            queueDepth = intParser.boundedValueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth", MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2740", false);
        }
    }

    /**
     * Traces the caller's stack on every call while tracing is enabled.
     */
    public boolean getServerKeepAlive()
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, "ORB.getServerKeepAlive call stack: ", Trc.stack("ORB.getServerKeepAlive"), CLASS, "getServerKeepAlive:2751");
        }
        return serverKeepAlive;
    }

    /**
     * Example: MaximumSize=0 with IsGrowable false restores the previous maximum, and
     * MinimumSize=20 with MaximumSize=10 lowers the minimum to 10. The zero check runs first, so
     * the minimum is compared with the restored maximum.
     */
    private void parseThreadPoolSettings(SourcedProperties props, BuiltinPropertyManager.IntParser intParser)
    {
        tpIsGrowable = parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", props, "parseThreadPoolSettings:2771");

        int saveTPMaxSize = tpMaxSize;
        tpMaxSize = intParser.boundedValueOf(props, "com.ibm.CORBA.ThreadPool.MaximumSize", 0, Integer.MAX_VALUE, tpMaxSize, "parseThreadPoolSettings:2777", true);

        tpMinSize = intParser.boundedValueOf(props, "com.ibm.CORBA.ThreadPool.MinimumSize", 0, Integer.MAX_VALUE, tpMinSize, "parseThreadPoolSettings:2783", true);

        if (tpMaxSize == 0 && !tpIsGrowable)
        {
            tpMaxSize = saveTPMaxSize;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize" + " cannot be zero when " + "com.ibm.CORBA.ThreadPool.IsGrowable"
                    + "is false. Property set to default (" + saveTPMaxSize + ").", CLASS, "parseThreadPoolSettings:2789");
        }
        if (tpMinSize > tpMaxSize)
        {
            int saveTPMinSize = tpMinSize;
            tpMinSize = tpMaxSize;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize" + " cannot be " + saveTPMinSize + " as this is larger than "
                    + "com.ibm.CORBA.ThreadPool.MaximumSize" + ". Property set to maximum (" + tpMaxSize + ").", CLASS, "parseThreadPoolSettings:2797");
        }
    }

    /**
     * Only UCS2 or UTF16, in any case, change the wchar code set; any other value is ignored
     * without a trace. Variable-length encoding of wide strings is allowed only when the property
     * is absent.
     */
    private void parseORBWCharDefault(SourcedProperties props)
    {
        String str = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        String src = props.getSource("com.ibm.CORBA.ORBWCharDefault");
        if (str != null)
        {
            if (str.equalsIgnoreCase("UCS2"))
            {
                wcharDefault = CodeSetMapping.UCS_2;
                wcharEncoding = wcharDefault;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", str, "UCS2 (Unicode)", src, "parseORBWCharDefault:2816", "0x" + Integer.toHexString(wcharDefault));
            }
            else if (str.equalsIgnoreCase("UTF16"))
            {
                wcharDefault = CodeSetMapping.UTF_16;
                wcharEncoding = wcharDefault;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", str, "UTF16", src, "parseORBWCharDefault:2821", "0x" + Integer.toHexString(wcharDefault));
            }
        }
        else
        {
            // No wchar default given: allow varint encoding of wide strings
            useVarIntEncodingForWStrings = true;
        }
    }

    /**
     * Maps the Java encoding name to a code set. An unknown name, which maps to 0, or a wide code
     * set is replaced by UTF8 and traced as an error. When the property is absent, the ISO 8859-1
     * default is traced.
     */
    private void parseORBCharEncoding(SourcedProperties props)
    {
        String val = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String src = props.getSource("com.ibm.CORBA.ORBCharEncoding");
        if (val != null)
        {
            charEncoding = CodeSetMapping.mapFromJavaEncoding(val);
            if (charEncoding == 0 || charEncoding == CodeSetMapping.UCS_2 || charEncoding == CodeSetMapping.UTF_16)
            { // If unrecognized or a wide code set, map it to UTF8
                charEncoding = CodeSetMapping.UTF_8;
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", val, "UTF8", src, "parseORBCharEncoding:2846",
                    "Unrecognized ORBCharEncoding specified");
            }
            else
            {
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", val, src, "parseORBCharEncoding:2850");
            }
        }
        else
        {
            String def = CodeSetMapping.mapToJavaEncoding(charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", def, "parseORBCharEncoding:2855");
        }
    }

    /**
     * While SINOClient is true, which is the default, the URL is rejected with an error trace, so
     * it takes effect only with com.ibm.CORBA.SINOClient=false. A malformed URL, which raises a
     * subtype of IOException, is traced and ignored.
     */
    private void parseInitialReferencesURL(SourcedProperties props)
    {
        String val = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String src = props.getSource("com.ibm.CORBA.InitialReferencesURL");
        if (val != null)
        {
            if (isSINOClient())
            {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", val, "", src, "parseInitialReferencesURL:2874",
                    "not compatible with " + "com.ibm.CORBA.SINOClient" + "=true");
            }
            else
            {

                try
                {
                    URL url = new URL(val);
                    initialReferenceClient.setServicesURL(url);
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", val, url.toString(), src, "parseInitialReferencesURL:2882");

                }
                catch (IOException ex)
                {
                    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", val, "n/a", src, "parseInitialReferencesURL:2885",
                        "exception - see below");
                    Trc.ffdc(ex, CLASS, "parseInitialReferencesURL:2886");
                }
            }
        }
    }

    /**
     * Accepts only the exact, case-sensitive string forms of the policy's CFW and PLUGGABLE modes;
     * anything else leaves the mode to decideTransportMode.
     */
    private void parseTransportMode(SourcedProperties props)
    {
        String val = props.getProperty("com.ibm.CORBA.TransportMode");
        String src = props.getSource("com.ibm.CORBA.TransportMode");
        if (val != null)
        {
            if (val.equals(TransportPolicy.CFW.toString()))
            {
                transportPolicy.setMode(TransportPolicy.CFW);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", val, src, "parseTransportMode:2907");
            }
            else if (val.equals(TransportPolicy.PLUGGABLE.toString()))
            {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", val, src, "parseTransportMode:2911");
            }
            else
            {
                Trc.ffdc("Invalid value (" + val + ") given for " + "com.ibm.CORBA.TransportMode" + " - will try to determine mode from plugin initialization.", CLASS,
                        "parseTransportMode:2916");
            }
        }
        else
        {
            String mode = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", mode, "parseTransportMode:2921");
        }
    }

    /**
     * An explicit LocalHost marks the host as user-specified. Otherwise the local address is
     * looked up, and a failed lookup fails initialization with INTERNAL.
     */
    private void parseLocalHost(SourcedProperties props)
    {
        String val = props.getProperty("com.ibm.CORBA.LocalHost");
        String src = props.getSource("com.ibm.CORBA.LocalHost");
        if (val != null)
        {
            ORBServerHost = val;
            usingDefaultLocalHost = false;
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", val, ORBServerHost, src, "parseLocalHost:2940");
        }
        else
        {
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2945");
        }
    }

    /**
     * A non-numeric port is traced and ignored, leaving port 0 and the default flag set, so no
     * transports start eagerly.
     */
    private void parseListenerPort(SourcedProperties props)
    {
        String value = "system assigned";
        String name = "com.ibm.CORBA.ListenerPort";
        String val = props.getProperty(name);
        String src = props.getSource(name);
        if (val != null)
        {
            try
            {
                ORBServerPort = Integer.parseInt(val);
                usingDefaultListenerPort = false;
                orbPropMgr.traceProperty(name, val, Integer.toString(ORBServerPort), src, "parseListenerPort:2966");
            }
            catch (NumberFormatException nfe)
            {
                orbPropMgr.tracePropertyError(name, val, value, src, "parseListenerPort:2969", "exception - see below");
                Trc.ffdc(nfe, CLASS, "parseListenerPort:2970");
            }
        }
        else
        {
            orbPropMgr.traceProperty(name, value, "parseListenerPort:2973");
        }
    }

    /**
     * Only the first comma-separated endpoint is used. Its non-empty host overrides LocalHost and
     * its explicit port overrides ListenerPort, with an ffdc when both were given; each sets the
     * matching usingEndpoint flag and clears the default flag. A BAD_PARAM while parsing the
     * endpoint is recorded, and the previous host and port remain.
     */
    private void parseListenEndpoints(SourcedProperties props)
    {
        String name = "org.omg.CORBA.ORBListenEndpoints";
        String val = props.getProperty(name);
        String src = props.getSource(name);
        if (val != null)
        {
            String[] endpoints = val.split(",");
            if (endpoints.length > 1)
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints:2994");
            try
            {
                IIOPAddrImpl addr = new IIOPAddrImpl(endpoints[0]);
                String host = addr.getHost();
                if (host != null && !host.equals(""))
                {
                    ORBServerHost = host;
                    if (!usingDefaultLocalHost)
                        Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host part of org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides the former, so localhost will be set to " + ORBServerHost + "\".", CLASS, "parseListenEndpoints:3005");
                    else
                        usingDefaultLocalHost = false;
                    usingEndpointHost = true;
                }
                if (!addr.usingDefaultPort())
                {
                    ORBServerPort = addr.getPort();
                    if (!usingDefaultListenerPort)
                        Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port in org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides the former, so the listener port will be set to " + ORBServerPort + "\".", CLASS, "parseListenEndpoints:3016");
                    else
                        usingDefaultListenerPort = false;
                    usingEndpointPort = true;
                }
            }
            catch (org.omg.CORBA.BAD_PARAM bp)
            {
                Trc.ffdc(bp, CLASS, "parseListenEndpoints:3024");
            }
            orbPropMgr.traceProperty(name, val, ORBServerHost + ":" + ORBServerPort, src, "parseListenEndpoints:3027", "ORBServerHost=" + ORBServerHost + ", ORBServerPort=" + ORBServerPort);
        }
        else
        {
            orbPropMgr.traceProperty(name, "Host = " + ORBServerHost
                + ", Port = system assigned", "parseListenEndpoints:3033");
        }
    }

    private void traceCharEncoding()
    {
        if (Trc.enabled())
        {
            Trc.warn("ORB Native Codeset (char) = ", CodeSetMapping.mapToJavaEncoding(charEncoding), " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:3049");
            Trc.warn("ORB Native Codeset (wchar) = ", CodeSetMapping.mapToJavaEncoding(wcharEncoding), " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:3052");
        }
    }

    /**
     * Case-insensitive regular expressions that parseBooleanProperty matches against whole
     * property values.
     */
    private final String trueValues = "(?i)(true||yes|on|enable|enabled)";
    private final String falseValues = "(?i)(false|no|off|disable|disabled)";
    /**
     * Highest iteration count createObjectURL accepts; the example there traces a chain of
     * indirections.
     */
    private static final int maxObjectURLIterations = 2;

    /**
     * Returns the given default unless the value matches one of the true or false words. Example:
     * "Yes" gives true and "OFF" gives false, while "1" is reported as unrecognized and the
     * default is kept.
     */
    private boolean parseBooleanProperty(boolean value, String key, SourcedProperties props, String method)
    {
        boolean newval = value;

        String  val = props.getProperty(key);
        String  src = props.getSource(key);
        if (val != null)
        {
            if (val.matches(trueValues))
            {
                newval = true;
                orbPropMgr.traceProperty(key, val, String.valueOf(newval), src, method);
            }
            else if (val.matches(falseValues))
            {
                newval = false;
                orbPropMgr.traceProperty(key, val, String.valueOf(newval), src, method);
            }
            else
            {
                orbPropMgr.tracePropertyError(key, val, String.valueOf(newval), src, method, "value could not be identified as a boolean");
            }
        }
        else
        {
            orbPropMgr.traceProperty(key, String.valueOf(newval), method);
        }
        return newval;
    }

    /**
     * Returns the property value, or dflt when it is absent, and traces which one was used.
     */
    String parseStringProperty(SourcedProperties props, String key, String dflt, String method)
    {
        String val = props.getProperty(key);
        String src = props.getSource(key);
        if (val != null)
        {
            orbPropMgr.traceProperty(key, val, src, method);
        }
        else
        {
            val = dflt;
            orbPropMgr.traceProperty(key, dflt, method);
        }
        return val;
    }

    /**
     * Returns the index of the first entry of values that equals the property ignoring case, or
     * dflt. Example: "ALWAYS" against {false, true, always} gives 2. An unknown value falls back
     * to dflt and is reported only when trace is false. When the property is absent, dflt is
     * traced only if it is a valid index above 0.
     */
    int parseStringPropertyIndex(SourcedProperties props, String key, String[] values, int dflt, boolean trace, String method)
    {
        assert values != null && values.length > 0;
        String val = props.getProperty(key);
        String src = props.getSource(key);
        int index = dflt;
        String dfltstr = "(default)";
        if (dflt > 0 && dflt < values.length) {
            dfltstr = values[dflt];
        }

        if (val != null) {
            index = -1;
            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(val)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) { // valid
                orbPropMgr.traceProperty(key, val, src, method);
            } else { // invalid
                index = dflt;
                if (!trace) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < values.length; i++) {
                    if (i != 0) {
                        sb.append(" | ");
                    }
                    sb.append(values[i]);
                }
                orbPropMgr.tracePropertyError(key, val, dfltstr, src, method, "property should be one " +
                    "of: " +sb.toString());
                }
            }
        } else {
            if (!"(default)".equals(dfltstr)) {
                orbPropMgr.traceProperty(key, dfltstr, method);
            }
        }

        return index;
    }

    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    public int getCharEncoding() {
        return charEncoding;
    }

    public int getWCharEncoding() {
        return wcharEncoding;
    }

    public int getWCharDefault() {
        return wcharDefault;
    }

    public String getORBServerHost() {
        return ORBServerHost;
    }

    protected int getBufferSize() {
        return bufferSize;
    }

    public boolean getClientCallback() {
        return clientCallback;
    }

    protected int getFragmentSize() {
        return fragmentSize;
    }

    public BufferPool getBufferPool() {
        return bufferPool;
    }

    public BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }

    public int getLargeDataBufferSize() {
        return largeDataBufferSize;
    }

    protected int getSocketQueueDepth() {
        return queueDepth;
    }

    public boolean useProxyStubs() {
        return proxyStubs > 0;
    }

    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    public boolean getUseOMG5689()
    {
        return useOMG5689;
    }

    protected boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    public boolean isSchemaEnabled()
    {
        return useSchema;
    }

    /**
     * @return boolean if the ORB is allowed to encode strings in varIntSize mode
     */
    public boolean canEncodeStringsInVarint()
    {
        return useVarIntEncodingForWStrings;
    }

    protected String getAppletHost() {
        return appletHost;
    }

    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

        ////////////////////////////////////////////////////////////////
        // Client-side methods
        ////////////////////////////////////////////////////////////////

    public OutputStream create_output_stream() {
        checkState();
        return newOutputStream();
    }

    //--------------------------------------------------------------
    // Methods from super class that must be implemented
    //--------------------------------------------------------------

    /**
     * Returns this ORB's packed major/minor version.
     */
    public int getPartnerVersion() {
        // Packs the ORB's major and minor version into one int through PartnerVersionUtil.
        return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(),
                PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * -1 means the flags have not been computed yet; getPartnerExtended fills the field once.
     */
    private short extendedVersionId = (short)-1;
    /**
     * Returns the extended version flags of this ORB, computed once.
     *
     * @return short
     */
    public short getPartnerExtended()
    {
            // Computed lazily once, with a recheck under the lock. The bits are 1 for cached
            // request contexts, 2 for the Channel Framework, 4 for client callbacks, 8 for schema
            // IDR and 16 for varint wide strings. Example: caching, CFW and callbacks give 1|2|4 =
            // 7. The flags are frozen at the first call, so a call before property parsing would
            // freeze the defaults.
            short eVersion = extendedVersionId;
            if (eVersion == (short)-1)
            {
                    synchronized(this)
                    {
                            // re-read in case another thread set it while we were blocked
                            eVersion = extendedVersionId;
                            if (eVersion == (short)-1)
                            {
                                    short SERVER_REQUEST_CACHING_MASK = 1;
                                    short CFW_MASK = 2;
                                    short CALLBACK_MASK = 4;
                                    short SCHEMA_IDR = 8;
                                    short USE_VARINT_STRINGENCODING = 16;

                                    short flags = 0;
                                    if (requestContextsAreCached())
                                    {
                                            flags |= SERVER_REQUEST_CACHING_MASK;
                                    }
                                    if (useCFW())
                                    {
                                            flags |= CFW_MASK;
                                    }
                                    if (clientCallback)
                                    {
                                        flags |= CALLBACK_MASK;
                                    }
                                    if (useSchema)
                                    {
                                    	flags |= SCHEMA_IDR;
                                    }
                                    if (useVarIntEncodingForWStrings)
                                    {
                                    	flags |= USE_VARINT_STRINGENCODING;
                                    }
                                    extendedVersionId = flags;
                            }
                            else
                            {
                                    // Another thread computed the flags while this one waited, so
                                    // the value is returned without the completion trace.
                                    return eVersion;
                            }
                    }
            }

            if (Trc.enabled())
                Trc.complete(Trc.FINE, "Extended:", Integer.toString(extendedVersionId),
                             " ThreadID:", Thread.currentThread().getName(),
                             CLASS, "getPartnerExtended:3369");

        return extendedVersionId;
    }

    /**
     * Subclasses whose class name starts with the tested package prefix report uncached request
     * contexts; every other ORB reports true.
     */
    protected boolean requestContextsAreCached()
    {
        if (this.getClass().getName().startsWith("com.ibm.cics"))
        {
                return false;
        }
        // else by default return true
        return true;
    }

    /**
     * Built on first use and then reused for every later message.
     */
    private ServiceContext partnerVersionCtx = null;
    /**
     * Returns the service context carrying this ORB's extended flags and version.
     * @return ServiceContext
     */
    protected ServiceContext getPartnerServiceCtx()
    {
            // Writes the endian flag, the extended flags as a ushort and the packed version as a
            // ulong into a CDR buffer. The bytes are wrapped in a service context with the fixed
            // id, and the stream buffer is then released.
            if (partnerVersionCtx == null)
            {
                    CDROutputStream _cdrout = newOutputStream();
                    _cdrout.putEndian();
                    _cdrout.write_ushort(getPartnerExtended());
                    _cdrout.write_ulong(getPartnerVersion());
                    partnerVersionCtx = new com.ibm.rmi.ServiceContext(
                                    1229081874,_cdrout.toByteArray());
                    _cdrout.releaseBuffer();
            }
            return partnerVersionCtx;
    }

    private CodeSetComponentInfo nativeCodeset = null;
    /**
     * Cached at the first call from the char and wchar encodings in effect then; later changes to
     * the encodings are not reflected.
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        if (nativeCodeset == null)
        {
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo( getCharEncoding(), getWCharEncoding() );
        }
        return nativeCodeset;
    }

    /**
     * Returns the command line arguments used to initialize this orb.
     */
    protected String[] getArguments() { return arguments; }

        /**
         * Obtain the Current object
         */
    public Current get_current() {
        // Always throws NO_IMPLEMENT, so callers get no Current from this ORB.
        throw new NO_IMPLEMENT("get_current() not implemented",
            1229125922,
            CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns the number of retries before failing a request.
     */
    public int getRequestRetriesCount()
    {
        return requestRetriesCount;
    }

    /**
     * Returns the delay between initial failing attempt to request
     * and retry in ms.
     */
    public int getRequestRetriesDelay()
    {
        return requestRetriesDelay;
    }
    /**
     * Returns the timeout in milliseconds if one is set, otherwise zero.
     */
    public int getRequestTimeout()
    {
        // The stored value is in seconds; multiplying by 1000 stays within int because parsing
        // caps it at MAX_REQUEST_TIMEOUT.
        return requestTimeout * 1000;
    }

    /**
     * Returns the timeout in milliseconds if one is set, otherwise zero.
     */
    public int getLocateRequestTimeout()
    {
        return locateRequestTimeout *1000;
    }

    /**
     * Returns the fragment timeout in milliseconds if one is set, otherwise zero.
     */
    public int getFragmentTimeout()
    {
        // The default of 300 s gives 300000 ms unless FragmentTimeout is set.
        return fragmentTimeout *1000;
    }

    /**
     * Returns the connect timeout in milliseconds if one is set, otherwise zero.
     */
    public int getConnectTimeout()
    {
        return connectTimeout * 1000;
    }

    public boolean getLocateRequest()
    {
        return useLocateRequest;
    }

    public boolean noLocalInterceptors()
    {
        return noLocalInterceptors;
    }

    public boolean noLocalCopies()
    {
        return noLocalCopies;
    }

    public boolean getCbSupported()
    {
        return cbSupported;
    }

    public boolean getCodebaseURLEnabled()
    {
        return codebaseURLEnabled;
    }

    public boolean alwaysSendConnectionContexts()
    {
        return alwaysSendConnectionContexts;
    }


    public boolean isAutonomicMode()
    {
        return autonomicMode;
    }

    public int getConnectionMultiplicity()
    {
        return connectionMultiplicity;
    }

    public int getHighWaterMark()
    {
        return highWaterMark;
    }

    public int getLowWaterMark()
    {
        return lowWaterMark;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    /**
     * Sets the field with no range check, unlike property parsing, which limits the value to 0..2.
     */
    public void setAddressingDisposition( short disposition )
    {
        addressingDisposition = disposition;
    }

    public boolean isSINOClient()
    {
        return isSINOClient;
    }

    public boolean allowSendingGiop10Wchars()
    {
        return enableWCharSend;
    }

    public boolean allowReceivingGiop10Wchars()
    {
        return enableWCharReceive;
    }

    public byte getMaxGIOPMinor()
    {
        return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize()
    {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize()
    {
        return tpMinSize;
    }

    public long getThreadPoolTimeOut()
    {
        return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable()
    {
        return tpIsGrowable;
    }

    /**
     * Create a list - used in Dynamic Invocation
     */
    public NVList create_list(int count) {
        checkState();
        return new NVListImpl(this, count);
    }

    /**
     * Create an operation list
     */
    public NVList create_operation_list(org.omg.CORBA.Object oper) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Creates a named value.  name should be null for return values.
     * flags is one of ARG_IN, ARG_OUT, ARG_IN OUT.
     * Returns org.omg.CORBA.NamedValue
     */
    public NamedValue create_named_value(String name, Any any, int flags) {
        checkState();
        return new NamedValueImpl(this, name, any, flags);
    }

    public ExceptionList create_exception_list() {
        checkState();
        return new ExceptionListImpl();
    }

    public ContextList create_context_list() {
        checkState();
        return new ContextListImpl(this);
    }

    /**
     * Get the Default Context object.
     */
    public Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context() not implemented",
            1229125926,
            CompletionStatus.COMPLETED_NO);
    }

    /**
     * Creates an Environment
     */
    public Environment create_environment() {
        checkState();
        return new EnvironmentImpl();
    }

    /**
     * Sends each request as a oneway call.
     */
    public void send_multiple_requests_oneway(Request[] req) {
        // Sends each request in turn on the calling thread; an exception stops the remaining
        // sends.
        checkState();
        for (int i = 0; i < req.length; i++) {
            req[i].send_oneway();
        }
    }

    /**
     * Sends each request asynchronously on its own thread.
     */
    public void send_multiple_requests_deferred(Request[] req) {
        // Every request is queued before any thread starts, so poll_next_response and
        // get_next_response can see all of them. Each request then runs AsynchInvoke on a new
        // thread of its own.
        checkState();
        for (int i = 0; i < req.length; i++) {
            _dynamicRequests.addElement(req[i]);
        }

        for (int i = 0; i < req.length; i++) {
            AsynchInvoke invoker = new AsynchInvoke(this, (RequestImpl)req[i], true);
            (new Thread(invoker)).start();
        }
    }

    /**
     * poll the ORB for the next Request
     */
    public boolean poll_next_response() {
        // Returns true at the first request that reports a response, without removing it;
        // get_next_response does the removal.
        checkState();
        Enumeration e = _dynamicRequests.elements();
        while (e.hasMoreElements()) {
            Request req = (Request)e.nextElement();
            if (req.poll_response()) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the next request, block until it is ready
     */
    public Request get_next_response() throws org.omg.CORBA.WrongTransaction {
        // Scans the queue under its lock for a finished request, then collects it and removes it.
        // If none is finished, it waits for notifyResponse and scans again. Interrupts are
        // swallowed, and with no deferred requests outstanding the call blocks until notified.
        checkState();
        while (true) {
            synchronized (_dynamicRequests) {
                for (Enumeration e = _dynamicRequests.elements();
                    e.hasMoreElements();
                    ) {
                    Request req = (Request)e.nextElement();
                    if (req.poll_response()) {
                        req.get_response();
                        _dynamicRequests.removeElement(req);
                        return req;
                    }
                }
            }

            // no response ready yet: wait for notifyResponse() and scan again
            // A signal set since the scan above is kept, so a reply that came meanwhile is not missed.
            synchronized (_svResponseReceived) {
                while (!_svResponseReceived.value()) {
                    try {
                        _svResponseReceived.wait();
                    } catch (InterruptedException ie) {
                    }
                }
                _svResponseReceived.reset();
            }
        }
    }

    /**
     * Sets the flag and wakes one waiter. The flag stays set if nobody is waiting, so the next
     * wait in get_next_response returns at once.
     */
    synchronized void notifyResponse() {
        synchronized (_svResponseReceived) {
        _svResponseReceived.set();
        _svResponseReceived.notify();
        }
    }

    /**
     * Convert an object reference to an IOR.  Also ensures that the object is connected.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {

        if (Trc.enabled())
            Trc.begin1(Trc.FINE, obj == null ? null : obj.getClass().getName(), CLASS, "objectToIOR:3849");

        // A null reference cannot be marshalled; object_to_string handles null before reaching
        // this method.
        if (obj == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);

        com.ibm.CORBA.iiop.ClientSubcontract d = null;
        ObjectImpl stub;

        if (obj instanceof DynamicStub)
            stub = ((DynamicStub)obj).getStub();
        else
            stub = (ObjectImpl)obj;

        // validate the delegate - if it is NOT good, fall thru and connect it
        try {
            // A stub with no delegate throws BAD_OPERATION; that case and a DisconnectedDelegate
            // both leave d null, so the object is connected below.
            Delegate delegate = stub._get_delegate();
            if (!(delegate instanceof DisconnectedDelegate))
                d = (com.ibm.CORBA.iiop.ClientSubcontract)delegate;
        } catch (BAD_OPERATION bo) {
        }

        // if the delegate is not initialized, connect it
        if (d == null) {
            //connect the object so that we don't lose its identity.
            if (!(stub instanceof javax.rmi.CORBA.Stub)) {
                // Plain CORBA objects connect through this ORB, while RMI-IIOP stubs connect
                // themselves. A RemoteException from that connect is only traced before the
                // delegate is read again.
                connect(obj);
            } else { // we're converting between PortableRemoteObjects
                try {
                    ((javax.rmi.CORBA.Stub)stub).connect(this);
                } catch (RemoteException e1) {
                    if (Trc.enabled(Trc.FINE))
                        Trc.info(Trc.FINE, e1, CLASS, "objectToIOR:3887");
                }
            }
            d = (com.ibm.CORBA.iiop.ClientSubcontract)stub._get_delegate();
        }
        // The ClientSubcontract delegate produces the IOR.
        IOR ior = d.marshal();
        if (Trc.enabled(Trc.FINE))
            Trc.complete( Trc.FINEST, CLASS, "objectToIOR:3900" );
        return ior;
    }

    /**
     * Constructs an active proxy to a remote object from its interoperable
     * object reference (IOR).
     * @param ior An IOR
     * @return The object reference.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR",
                1229124139, CompletionStatus.COMPLETED_NO);
        else {
            IorURL url = new IorURL(ior, this);
            return url.resolve(this);
        }
    }

    /**
     * Converts the CORBA object reference to a stringified object
     * reference (IOR or URL).
     * @param obj An object reference, represented by an
     * <code>org.omg.CORBA.Object</code>
     * @return The stringified object reference (IOR).
     */
    public String object_to_string(org.omg.CORBA.Object obj) {
        // LocalObjects are refused with MARSHAL, and null yields the stringified null IOR; any
        // other object is connected if needed and then stringified.
        checkState();
        if (obj != null && obj instanceof LocalObject)
            throw new MARSHAL( "LocalObjects cannot be externalized with object_to_string",
                               1330446340, CompletionStatus.COMPLETED_NO );
        if ( obj == null )
            return com.ibm.rmi.IOR.NULL.stringify(this);
        return objectToIOR( obj ).stringify();
    }

    /**
     * Creates an ObjectURL representing a remote object
     * from string form as an IOR, corbaloc, or corbaname URL.
     * @param s A stringified object reference (IOR or URL).
     * @return ObjectURL
     */
    public static ObjectURL createObjectURL( String s )
    {
        return createObjectURL( s, 0 );
    }

    /**
     * Example: a file: URL whose first line is another file: URL, whose first line in turn is an
     * IOR, uses iterations 0, 1 and 2 and succeeds. One more hop reaches iteration 3 and throws
     * BAD_PARAM even if that string is an IOR, because the count is checked first.
     */
    private static ObjectURL createObjectURL( String s, int iterations ) {
        if( Trc.enabled( Trc.FINE ) )
            Trc.begin2( Trc.FINER,
                        s, Trc.str( iterations ),
                        CLASS, "createObjectURL:3968" );

        if( iterations > maxObjectURLIterations )
            throw new BAD_PARAM( "Too many ObjectURL indirections",
                                 1330446343,
                                 CompletionStatus.COMPLETED_NO );

        if ( s == null )
            throw new BAD_PARAM( "String is null",
                                 1330446343,
                                 CompletionStatus.COMPLETED_NO );

        String str = s.trim();

        // The corbaloc: and corbaname: prefixes match ignoring case, whereas IOR: must be in upper
        // case.
        if (str.length() >= "corbaloc:".length() && "corbaloc:".equalsIgnoreCase(str.substring(0, "corbaloc:".length()))) {
            return new Corbaloc(str);
        }

        if (str.length() >= "corbaname:".length() && "corbaname:".equalsIgnoreCase(str.substring(0, "corbaname:".length()))) {
            return new Corbaname(str);
        }

        if (str.startsWith("IOR:")) {
            return new IorURL(str);
        }

        // Any other string is treated as a URL. Schemes other than file: are refused unless the
        // AllowVulnerableUrlSchemas system property was true when the holder class was
        // initialized.
        if (!str.toLowerCase().startsWith("file:") && ForbidVulnerableUrlSchemasSettingHolder.FORBID_VULNERABLE_URL_SCHEMAS) {
            throw new BAD_PARAM("Restricted URL schema: " + str, 1330446343, CompletionStatus.COMPLETED_NO);
        }

    URL url;

    try
      {
        // An over-long URL string is rejected as malformed before URL parsing is attempted.
        if (!Validator.isValidURLLength(str))
          {
            throw new MalformedURLException("Request-URI Too Long");
          }

        url = new URL( str );
      }
    catch (MalformedURLException ex)
      {
        Trc.ffdc( ex, CLASS, "createObjectURL:4027" );
        throw new BAD_PARAM( str+":"+ex.toString(),
                    1330446346,
                    CompletionStatus.COMPLETED_NO );
      }

    // The URL content holds the stringified reference to resolve
    try (java.io.BufferedReader stringified
          = new java.io.BufferedReader(
          new java.io.InputStreamReader(
          url.openStream()
          )))
      {
        // Only the first line is used. An empty resource returns null, which the recursive call
        // rejects with "String is null".
        str = stringified.readLine();
      }
    catch (java.io.IOException ex)
      {
        Trc.ffdc( ex, CLASS, "createObjectURL:4041" );
        throw new BAD_PARAM( str+":"+ex.toString(),
                1330446346,
                CompletionStatus.COMPLETED_NO );
      }

        return createObjectURL( str, iterations + 1 );
    }

    // URL schemas other than file: are refused unless explicitly allowed
    enum ForbidVulnerableUrlSchemasSettingHolder
    {
        /**
         * An enum with no constants serves as a holder: the flag is computed once, under
         * privilege, when the class is first used, and it never changes afterwards.
         */
        ;

        static final boolean FORBID_VULNERABLE_URL_SCHEMAS =
            AccessController.doPrivileged(
                new PrivilegedAction<Boolean>() {
                    public Boolean run() {
                        return !Boolean.getBoolean("com.ibm.corba.iiop.AllowVulnerableUrlSchemas");
                    }
            }).booleanValue();
    }


    //------------------------------------------------------------------
    //  T Y P E - C O D E      F A C T O R Y       M E T H O D S
    //------------------------------------------------------------------

    public TypeCode get_primitive_tc(TCKind tc) {
        // Each TypeCode factory checks the state and then builds a TypeCodeImpl of the matching
        // kind.
        checkState();
        return TypeCodeImpl.get_primitive_tc(tc);
    }

    //--------------------------------------------------------------
    public TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_struct, id, name, members);
    }
    //--------------------------------------------------------------
    public TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode discriminator_type, org.omg.CORBA.UnionMember[] members) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_union, id, name, discriminator_type, members);
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_enum, id, name, members);
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original_type) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_alias, id, name, original_type);
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_except, id, name, members);
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_interface_tc( String id, String name ) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_objref, id, name );
    }


        public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_string, bound);
    }

        public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_wstring, bound);
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode element_type) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_sequence, bound, element_type);
    }
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc( int i, int j ) {
                checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_sequence, i, j );
    }

    //--------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element_type) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_array, length, element_type );
    }

    public org.omg.CORBA.TypeCode create_native_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_native, id, name );
    }

    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_abstract_interface, id, name );
    }

    public org.omg.CORBA.TypeCode create_fixed_tc(short digits,short scale) {
        checkState();
        return new TypeCodeImpl( this, org.omg.CORBA.TCKind._tk_fixed, digits, scale );
    }

    public org.omg.CORBA.TypeCode create_value_tc(String id, String name, short type_modifier, org.omg.CORBA.TypeCode concrete_base, org.omg.CORBA.ValueMember[] members) {
        checkState();
        // A missing concrete base is encoded as a tk_null TypeCode.
        if (concrete_base == null)
            concrete_base = new TypeCodeImpl( org.omg.CORBA.TCKind._tk_null );
        return new TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value, id, name, type_modifier, concrete_base, members );
    }

    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        checkState();
        return new TypeCodeImpl( this, id );
    }

    public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name, org.omg.CORBA.TypeCode boxed_type) {
        checkState();
        return new TypeCodeImpl(this, org.omg.CORBA.TCKind._tk_value_box, id, name, boxed_type );
    }


    //-----------------------------------------------
    public Any create_any() {
        checkState();
        return new AnyImpl(this);
    }


    // Local implementation of TypeCodeFactory interface
    private static ConcurrentHashMap typeCodeMap = new ConcurrentHashMap();
    private String savedId = null;
    private TypeCodeImpl savedCode = null;

    /**
     * The map is static, so a type code stored by one ORB is visible to every ORB in the same
     * class loader; a repeated id replaces the earlier entry.
     */
    public void setTypeCode(String id, TypeCodeImpl code) {
        typeCodeMap.put(id, code);
    }

    public TypeCodeImpl getTypeCode(String id) {
        return (TypeCodeImpl) typeCodeMap.get( id );
    }

    //---------------------------- InitialReferences services

    protected ConcurrentHashMap valueFactoryCache = new ConcurrentHashMap();

        public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    /**
     * Get a CORBA object by name.  "RootPOA" creates the root POA on first use.
     */
    public org.omg.CORBA.Object resolve_initial_references(String str) throws org.omg.CORBA.ORBPackage.InvalidName {

        // checkState(false) still rejects INACTIVE. SHUTDOWN passes because checkState rejects
        // only NOTREADY, INACTIVE and DESTROYED.
        checkState(false); // allow this operation in the shut-down state...
        // RootPOA is created on its first request while the ORB is not shut down, and the initial
        // reference client then returns it because initializePOA registered it. Later requests
        // return the cached POA directly. After shutdown with no POA, the name goes to the client
        // like any other name.
        if (str.equals("RootPOA")) {
            if (rootPOA == null && getState() != ORB.SHUTDOWN) {
                 initializePOA();
                 rootPOA.initializeTemplateProfile();
            } else if (rootPOA != null) {
                 return rootPOA;
            }
        }
        return initialReferenceClient.resolve_initial_references(str);
    }



    protected org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] whichBootstrap) throws org.omg.CORBA.ORBPackage.InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(name, whichBootstrap);
    }

    protected String[] list_initial_services_remote(String[] whichBootstrap)
    {
        return initialReferenceClient.list_initial_services_remote(whichBootstrap);
    }

    /**
     * run waits on this monitor until it is notified or the thread is interrupted.
     */
    protected Object shutdownObj = new Object();

    protected InitialReferenceClient initialReferenceClient;

        /**
         * Blocks the calling thread until shutdownObj is notified; an interrupt ends the wait and
         * the method returns normally.
         */
        public void run() {
        checkState();
        synchronized (shutdownObj) {
            try {
                shutdownObj.wait();
            } catch (InterruptedException ex) {
            }
        }
    }


    public boolean work_pending() {
        throw new org.omg.CORBA.NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new org.omg.CORBA.NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
    }

    /**
     * A null id or factory gives BAD_PARAM naming which one was null. If the container plugin is
     * present, it may veto with NO_PERMISSION, which is recorded and rethrown. Returns the factory
     * previously registered for the id, or null.
     */
    public org.omg.CORBA.portable.ValueFactory register_value_factory(String repositoryID, org.omg.CORBA.portable.ValueFactory factory) {

        if (repositoryID == null || factory == null)
            throw new BAD_PARAM( (( repositoryID == null ) ? "repositoryID" : (repositoryID+":valueFactory"))+" is null",
                             1330446337,
                             CompletionStatus.COMPLETED_NO );

        // The container plugin may refuse the registration
        J2EEContainerPlugin containerPlugin = getJ2EEContainerPlugin();

        try
        {
            if (containerPlugin != null)
                containerPlugin.checkRegister_value_factory( repositoryID );
        }
        catch (NO_PERMISSION npex)
        {
            Trc.ffdc(npex, CLASS, "register_value_factory:4639");
            throw npex;
        }

        return (ValueFactory)valueFactoryCache.put( repositoryID, factory );
    }

    /**
     * After the container plugin's permission check, throws BAD_PARAM if no factory was registered
     * for the id.
     */
    public void unregister_value_factory(String repositoryID) {

        if (repositoryID == null)
            throw new BAD_PARAM("repositoryID is null",
                             1330446337,
                             CompletionStatus.COMPLETED_NO);

        // The container plugin may refuse the unregistration
        J2EEContainerPlugin containerPlugin = getJ2EEContainerPlugin();
        try
        {
            if( containerPlugin != null)
                containerPlugin.checkUnregister_value_factory( repositoryID );
        }
        catch( NO_PERMISSION npex )
        {
            Trc.ffdc( npex, CLASS, "unregister_value_factory:4671" );
            throw npex;
        }

            if( valueFactoryCache.remove( repositoryID ) == null )
            throw new BAD_PARAM(repositoryID + " not in value factory cache",
                             1330446337,
                             CompletionStatus.COMPLETED_NO);
    }

    /**
     * An explicitly registered factory wins; otherwise the default lookup by repository id is
     * tried, and a MARSHAL from it becomes BAD_PARAM.
     */
    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String id) {
        ValueFactory vf = (ValueFactory)valueFactoryCache.get( id );
        if( vf != null )
            return vf;
        else  {
            try {
                return com.ibm.rmi.util.Utility.getFactory( null, null, null, id );
            } catch( org.omg.CORBA.MARSHAL e )  {
                Trc.ffdc( e, CLASS, "lookup_value_factory:4703" );
                throw new BAD_PARAM(id+":"+e.toString(),
                                    1330446337,
                                    CompletionStatus.COMPLETED_NO);
            }
        }
    }

    protected ObjectImpl servantOld = null; // code base servant for partners without wchar support
    protected ObjectImpl servantNew = null; // code base servant for partners with wchar support

    /**
     * Returns the IOR of the code base servant matching the partner version.
     */
    protected IOR getServantIOR(PartnerVersion partner) {
        // Marshals the delegate of the chosen code base servant into an IOR.
        return ((com.ibm.CORBA.iiop.ClientSubcontract)getCodeBaseServant(partner)._get_delegate()).marshal();
    }

    /**
     * Two servants are cached, chosen by whether the partner uses wchar. The first partner of each
     * kind fixes the version stamped into that servant, and later partners of the same kind share
     * it.
     */
    protected ObjectImpl getCodeBaseServant(PartnerVersion partner)
    {
        // Partners that do not use wchar get the old code base servant
        if (!PartnerVersionUtil.useWChar(partner.getPartnerMajor(), partner.getPartnerMinor())) {
            if (servantOld == null)
                servantOld = createCodeBaseServant(partner);
            return servantOld;
        }
        // Partners that use wchar get the new code base servant
        if (servantNew == null)
            servantNew = createCodeBaseServant(partner);
        return servantNew;
    }

    /**
     * Stamps the partner's major, minor and extended version into a new code base implementation,
     * wraps it in a tie and connects the tie through internalConnect.
     */
    private ObjectImpl createCodeBaseServant(PartnerVersion partner)
    {
        FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
        // set the partner major and minor version so the code base can match what is sent.
        servant.setPartnerVersion(partner.getPartnerMajor(), partner.getPartnerMinor(), partner.getPartnerExtended());
        CodeBase_Tie tie = new CodeBase_Tie(servant);
        internalConnect(tie);
        return tie;
    }

    protected void register_initial_reference(String id, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName {
        initialReferenceClient.register_initial_reference(id, obj);
    }

    private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

    /**
     * putIfAbsent makes registration atomic: a second factory for the same type gets
     * BAD_INV_ORDER, and the first factory stays registered.
     */
    public void register_policy_factory(int type, org.omg.PortableInterceptor.PolicyFactory policy_factory)
    {
        Integer key = new Integer(type);
        // only put the factory if there is no other already
        if (null != policyFactories.putIfAbsent(key, policy_factory))
        {
            throw new BAD_INV_ORDER(
                    "A PolicyFactory already exists for PolicyType " + type,
                    1330446348,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.PortableInterceptor.PolicyFactory get_policy_factory(int type)
    {
        Integer key = new Integer(type);
        return (org.omg.PortableInterceptor.PolicyFactory) policyFactories
                .get(key);
    }

    /**
     * A type with no registered factory gives PolicyError with reason 0; otherwise the registered
     * factory builds the policy.
     */
    public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any val)
            throws org.omg.CORBA.PolicyError
    {
        checkState();
        Integer key = new Integer(type);
        org.omg.PortableInterceptor.PolicyFactory factory = (org.omg.PortableInterceptor.PolicyFactory) policyFactories
                .get(key);
        if (factory == null)
        {
            throw new org.omg.CORBA.PolicyError(
                    "A PolicyFactory does not exist for PolicyType " + type,
                    (short) 0);
        }

        return factory.create_policy(type, val);
    }

    private INSRegistry insRegistry = null;
    /**
     * Per-thread slot for the servant of a proxy invocation, which only the three accessors below
     * set, read and clear.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    /**
     * Lifecycle values. orbParameters moves the state from NOTREADY to ACTIVE to INITIALIZED.
     * checkState rejects NOTREADY, INACTIVE (unless allowed) and DESTROYED, and lets ACTIVE,
     * INITIALIZED and SHUTDOWN through.
     */
    public static final int NOTREADY = 0;
    public static final int ACTIVE = 1;
    public static final int INITIALIZED = 2;
    public static final int SHUTDOWN = 3;
    public static final int INACTIVE = 4;
    public static final int DESTROYED = 5;

    /**
     * LocalObjects are not published. The INS registry is created on first use and attached to the
     * subcontract registry before the service is added.
     */
    protected void publishINSService(String name, org.omg.CORBA.Object service) {
        if (!(service instanceof org.omg.CORBA.LocalObject)) {
            if (insRegistry == null) {
                insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
                ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
            }
            insRegistry.registerService(name, service);
        }
    }

    /**
     * Looks the PMI plugin up again until it is found or the ORB has moved past ACTIVE; only then
     * is the result cached, even if it is null. Example: a null result during initialization
     * (ACTIVE) is retried on the next call, while a null after INITIALIZED is final.
     */
    public PMIPlugin getPMIServer() {
        if (this.checkedPMIPlugin) {
            return pmiServer;
        } else {
            int state = checkState(true);
            if (pluginRegistry != null) {
                this.pmiServer = (PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);
            }
            if ((this.pmiServer != null) || (state > ACTIVE)) {
                this.checkedPMIPlugin = true;
            }
            return pmiServer;
        }
    }

    /**
     * Same caching rule as getPMIServer, applied to the LSD plugin.
     */
    public LSDPlugin getLSDPlugin() {
        if (this.checkedLSDPlugin) {
            return lsdPlugin;
        } else {
            int state = checkState(true);
            if (pluginRegistry != null) {
                this.lsdPlugin = (LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);
            }
            if ((this.lsdPlugin != null) || (state > ACTIVE)) {
                this.checkedLSDPlugin = true;
            }
            return lsdPlugin;
        }
    }

    /**
     * Same caching rule as getPMIServer. register_value_factory and unregister_value_factory rely
     * on this getter for their permission checks.
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        if (this.checkedJ2EEPlugin) {
            return j2EEPlugin;
        } else {
            int state = checkState(true);
            if (pluginRegistry != null) {
                this.j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
            }
            if ((this.j2EEPlugin != null) || (state > ACTIVE)) {
                this.checkedJ2EEPlugin = true;
            }
            return j2EEPlugin;
        }
    }

    /**
     * Same caching rule as getPMIServer, applied to the asynchronous servant plugin.
     */
    public AsynchronousServantPlugin getAsynchronousServantPlugin()
    {
        if( checkedAsynchPlugin ) {
            return asynchPlugin;
        } else {
            int state = checkState( true );
            if( pluginRegistry != null ) {
                this.asynchPlugin =
                    (AsynchronousServantPlugin) pluginRegistry.getInstance(ASYNCH_PLUGIN);
            }
            if(( this.asynchPlugin != null ) || ( state > ACTIVE )) {
                this.checkedAsynchPlugin = true;
            }
            return asynchPlugin;
        }
    }


    private WLMPlugin fWLMPlugin;

    /**
     * Same caching rule as getPMIServer, applied to the WLM plugin.
     */
    public WLMPlugin getWLMPlugin()
    {
            if( checkedWLMPlugin )
                return fWLMPlugin;
            else
            {
                int state = checkState( true );
                if( pluginRegistry != null )
                {
                    this.fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
                }
                if (( this.fWLMPlugin != null ) || ( state > ORB.ACTIVE ))
                    this.checkedWLMPlugin = true;
                return fWLMPlugin;
            }
    }
    
    /**
     * Unlike the cached getters, this rejects INACTIVE through checkState. It returns null when
     * the registry does not exist or holds no instance of the class.
     */
    public Plugin getPlugin( String className )
    {
        checkState();
        Plugin plugin = null; 
        if( pluginRegistry != null )
        {
            plugin = pluginRegistry.getInstance(className);            
        }
        return plugin;
    }
    
    public Plugin [] getPlugins( String className )
    {
        checkState();
        Plugin [] plugins = null; 
        if( pluginRegistry != null )
        {
            plugins = pluginRegistry.getInstances(className);            
        }
        return plugins;
    }
    
    public Plugin [] getPlugins()
    {
        checkState();
        Plugin [] plugins = null; 
        if( pluginRegistry != null )
        {
            plugins = pluginRegistry.getInstances();            
        }
        return plugins;
    }

    public void setProxyServantInvoke( ServantObject servant )
    {
        proxyInvoke.set( servant );
    }

    public ServantObject getProxyServantInvoke()
    {
        return (ServantObject) proxyInvoke.get();
    }

    public void clearProxyServantInvoke()
    {
        proxyInvoke.set( null );
    }

    private int orbState = NOTREADY;

    public int getState()
    {
        return orbState;
    }

    protected void setState( int state )
    {
        orbState = state;
    }

    protected void checkState()
    {
        checkState( false );
    }

    /**
     * Throws if the ORB is not usable; an inactive ORB is accepted when
     * allowInactive is true.
     * @return the current state
     */
    protected int checkState( boolean allowInactive )
    {
        // Returns the state so the plugin getters can tell initialization (ACTIVE) apart from the
        // later states.
        int state = getState();
        switch( state )
        {
            case NOTREADY:
                throw new BAD_INV_ORDER( "ORB has not been initialized", 1229123845,
                        CompletionStatus.COMPLETED_NO );
            case INACTIVE:
                if( !allowInactive )
                {
                    throw new BAD_INV_ORDER( "ORB has been shut down", 1330446340,
                            CompletionStatus.COMPLETED_NO );
                }
                break;
            case DESTROYED:
                throw new OBJECT_NOT_EXIST( "ORB has been destroyed", 1229126692,
                        CompletionStatus.COMPLETED_NO );
            default:
                break;
        }
        return state;
    }

    public SubcontractRegistry getSubcontractRegistry()
    {
        return subcontractRegistry;
    }
    
    /**
     * Each flag is set once its plugin lookup is final; getPMIServer describes the rule.
     */
    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;
    private boolean checkedAsynchPlugin = false;

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private J2EEContainerPlugin j2EEPlugin;
    private AsynchronousServantPlugin asynchPlugin;


    //=================================================================

    private BufferPool bufferPool; // null means don't use buffer pool
    private BufferPool largeDataBufferPool;

    private short addressingDisposition = 0;    // 0 = KeyAddr
    private DisconnectedDelegate disconnectedDelegate = null;
    /**
     * Defaults to true, which makes parseInitialReferencesURL refuse an InitialReferencesURL.
     */
    private boolean isSINOClient = true;

    /**
     * Highest GIOP minor version the ORB uses; MaxGIOPMinor can only lower it.
     */
    private byte maxGIOPMinor = 2;

    /**
     * Final, so parsing and the plugin-based mode decision work on the same policy object; only
     * its mode changes.
     */
    private final TransportPolicy transportPolicy = new TransportPolicy();
    /**
     * ALWAYS until the IIOP channel plugin supplies a policy in Channel Framework mode.
     */
    private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;

    private POAImpl rootPOA;

    /**
     * Bootstrap port used when BootstrapPort is not configured.
     */
    static final int defaultInitialServicesPort = 2809;

    protected boolean debug = false;

    protected boolean isRunningInApplet = false;

    /**
     * Thread pool defaults are an unbounded maximum, a minimum of 1, a timeout of -1 and a pool
     * that is not growable; parseThreadPoolSettings reconciles them with the properties.
     */
    private int tpMaxSize = Integer.MAX_VALUE;
    private int tpMinSize = 1;
    private int tpTimeOut = -1;
    private boolean tpIsGrowable = false;
    private int requestRetriesCount = 1;
    private int requestRetriesDelay = 0;
    private int requestTimeout = 0;
    private int locateRequestTimeout = 0;
    /**
     * Timeouts in seconds, where 0 means none; fragmentTimeout alone defaults to 300.
     */
    private int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
    private int connectTimeout = 0;
    private int socketWriteTimeout = 0;
    private SocketTimerThread socketTimer = null;
    private boolean clientCallback = false;
    private boolean noLocalInterceptors = false;
    private boolean cbSupported = true;
    /**
     * These flags tell explicit settings from defaults; set_parameters starts transports only
     * after usingDefaultListenerPort has been cleared.
     */
    private boolean usingDefaultLocalHost = true;
    private boolean usingDefaultListenerPort = true;
    private boolean usingEndpointHost = false;
    private boolean usingEndpointPort = false;
    private boolean codebaseURLEnabled = false;
    private boolean noLocalCopies = false;

    /**
     * True only when ORBWCharDefault is absent; getPartnerExtended reports it as bit 16.
     */
    private boolean useVarIntEncodingForWStrings= false;

    private boolean alwaysSendConnectionContexts = false;

    // maps values of the deprecated sendCodeSetContext property to SendConnectionContexts values
    private static HashMap sendConnectionContextsMap = null;
    static {
        // Maps the deprecated sendCodeSetContext values to SendConnectionContexts values; any
        // other value has no mapping.
        sendConnectionContextsMap = new HashMap();
        sendConnectionContextsMap.put( "true", "always" );
        sendConnectionContextsMap.put( "false", "once" );
    }

    /**
     * Defaults used when ConnectionMultiplicity, MaxOpenConnections or MinOpenConnections are
     * absent, except that an absent ConnectionMultiplicity switches the multiplicity to the
     * autonomic value.
     */
    private int connectionMultiplicity = DEFAULT_MULTIPLICITY;
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;
    private boolean autonomicMode = false;

      private static final int DEFAULT_AUTONOMIC_MULTIPLICITY = 20;

    private boolean serverKeepAlive = false;

    private boolean useSchema = false;

    /**
     * propList holds the built-in manager's properties, propManagers maps each property name to
     * its owning manager, and orbPropMgr also formats the property traces.
     */
    protected Properties propList;
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;

    /**
     * Subclasses provide the client GIOP handler and the CDR stream factories; for example,
     * create_output_stream and getPartnerServiceCtx call newOutputStream.
     */
    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte[] buf, int size);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size, int charEncoding, int wcharEncoding);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian, int charEncoding, int wcharEncoding);

    protected abstract CDROutputStream newOutputStream();

    protected abstract CDROutputStream newOutputStream(int charEncoding, int wcharEncoding);

    protected abstract IIOPOutputStream newOutputStream(Connection connection);


}
