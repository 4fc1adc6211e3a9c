/*
 * Checks how the ORB reads its configuration and builds itself during init. It covers where
 * property values come from and which source wins, how numbers and booleans are parsed and
 * bounded, and how plugins, ORB initializers and transport modes are loaded. Tests create ORBs
 * through orb, which records them, and set system properties through sys or file, which records
 * the keys. cleanUp runs after each test to clear those properties, destroy any ORB still alive
 * and empty the shared event list. Each test must finish within 20 seconds.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ReaderPoolImpl;
import com.ibm.rmi.iiop.RemoteInvocationTest;
import com.ibm.rmi.iiop.SocketTransport;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.util.SourcedProperties;

import java.applet.Applet;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

import standin.ChannelFrameworkPlugin;

@Timeout(20)
class ORBInitTest
{
    /**
     * C prefixes ORB property names; PLUG followed by a class name forms a plugin property.
     */
    static final String C = "com.ibm.CORBA.", PLUG = C + "ORBPluginClass.";
    /**
     * Static because the ORB creates initializers from their class names, so they cannot reach the
     * test instance; cleared after each test.
     */
    static final List<String> events = new ArrayList<>();
    final List<ORB> orbs = new ArrayList<>();
    final List<String> sysProps = new ArrayList<>();
    @TempDir
    Path dir;

    /**
     * kv alternates keys and values, so the loop steps by two. Short keys get the C prefix, so
     * "BufferSize" becomes "com.ibm.CORBA.BufferSize", while keys starting with org. or com. pass
     * unchanged. The caller's array is rewritten in place.
     */
    ORB orb(String[] args, String... kv)
    {
        for (int i = 0; i < kv.length; i += 2)
            kv[i] = kv[i].matches("(org|com)\\..*") ? kv[i] : C + kv[i];
        ORB o = RemoteInvocationTest.orb(args, kv);
        orbs.add(o);
        return o;
    }

    void sys(String key, String value)
    {
        // The key is recorded before it is set, so cleanUp clears it even if the test fails later.
        sysProps.add(key);
        System.setProperty(key, value);
    }

    void file(String text) throws Exception
    {
        // Writes orb.properties into the temporary directory and points the property file path
        // there, so the next ORB created loads this file.
        Files.writeString(dir.resolve("orb.properties"), text);
        sys(C + "ORBPropertyFilePath", dir.toString());
    }

    @AfterEach
    void cleanUp()
    {
        // System properties are global to the process, so any left set would carry into later
        // tests.
        sysProps.forEach(System::clearProperty);
        // Skips ORBs already destroyed, since destroying twice raises OBJECT_NOT_EXIST, as
        // stateErrors shows.
        for (ORB o : orbs)
            if (o.getState() != ORB.DESTROYED)
                o.destroy();
        events.clear();
    }

    @Test
    void initFromArgumentsPropertiesAndFile() throws Exception
    {
        // Only the file gives RequestTimeout a value, because the argument list passes null for
        // it; 30 seconds is read back as 30000 milliseconds.
        file("com.ibm.CORBA.RequestTimeout=30\n");
        Path log = dir.resolve("trace");
        ORB o = orb(new String[] {"-ORBInitialPort", "2900"}, "RequestTimeout", null, "BufferSize", "8192", "FragmentSize", "2048",
                "SocketWriteTimeout", "5", "Debug", "true", "Debug.Output", log.toString(), "HidePropertyValues", C + "BootstrapHost");
        // Turns tracing off and returns message logging to stderr before the trace file is read,
        // so later tests do not keep writing into this test's trace file.
        Trc.logger().setLogging(false);
        Trc.msgLogger().setLogging(false);
        Trc.msgLogger().setLoggingOutput("stderr");
        String trace = Files.readString(log);
        // HidePropertyValues names BootstrapHost, so the debug trace shows asterisks in place of
        // its value.
        assertTrue(trace.contains("BootstrapHost = ********") && !trace.contains("BootstrapHost = localhost"));
        assertEquals(ORB.INITIALIZED, o.getState());
        assertEquals(30000, o.getRequestTimeout());
        assertEquals(8192, o.getBufferSize());
        // The buffer pool is sized by FragmentSize, 2048, not by the 8192 BufferSize.
        assertEquals(2048, o.getBufferPool().getBufferSize());
        assertEquals(2900, o.getBootstrapPort());
        assertTrue(o.getSocketTimer().isAlive());
        assertTrue(o.getThreadPool() instanceof ThreadPoolImpl);
        assertTrue(o.getReaderPool() instanceof ReaderPoolImpl);
        assertTrue(((TransportManager) o.getTransport()).getPluginTransport() instanceof SocketTransport);
        assertTrue(Arrays.asList(o.list_initial_services()).containsAll(List.of("CodecFactory", "PICurrent", "DynAnyFactory", "RootPOA")));
    }

    /**
     * Only the full RequestTimeout property name gets a parameter value, 5; getCodeBase gives a
     * fixed localhost URL.
     */
    public static class TestApplet extends Applet
    {
        public String getParameter(String name)
        {
            return name.equals(C + "RequestTimeout") ? "5" : null;
        }

        public URL getCodeBase()
        {
            try
            {
                return new URL("http://localhost/app/");
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Test
    void initFromApplet() throws Exception
    {
        // Applet's constructor needs a display, so it is not run.
        Applet app = (Applet) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(TestApplet.class, Object.class.getDeclaredConstructor()).newInstance();
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", C + "iiop.ORB");
        p.put(C + "LocalHost", "localhost");
        // Init through an applet reads RequestTimeout from the applet parameters, so 5 seconds
        // becomes 5000 milliseconds.
        ORB o = (ORB) org.omg.CORBA.ORB.init(app, p);
        orbs.add(o);
        assertEquals(5000, o.getRequestTimeout());
        assertEquals("localhost", o.getBootstrapHost());
    }

    @Test
    void sourcePrecedence() throws Exception
    {
        // Sources ranked low to high: file (1), system properties (2), ORB property list (3),
        // command-line arguments (4). Each timeout takes the highest source that sets it.
        // LocateRequestTimeout appears up to system properties only, giving 2000. ConnectTimeout
        // reaches the property list, giving 3000. RequestTimeout reaches the arguments, giving
        // 4000.
        file("com.ibm.CORBA.LocateRequestTimeout=1\ncom.ibm.CORBA.ConnectTimeout=1\ncom.ibm.CORBA.RequestTimeout=1\n");
        for (String k : new String[] {"LocateRequestTimeout", "ConnectTimeout", "RequestTimeout"})
            sys(C + k, "2");
        ORB o = orb(new String[] {"-ORBRequestTimeout", "4"}, "ConnectTimeout", "3", "RequestTimeout", "3");
        assertEquals(2000, o.getLocateRequestTimeout());
        assertEquals(3000, o.getConnectTimeout());
        assertEquals(4000, o.getRequestTimeout());
        // propList records which source each value came from.
        assertEquals("Command line args", ((SourcedProperties) o.propList).getSource(C + "RequestTimeout"));
    }

    @Test
    void boundsAndMultiples()
    {
        // Out-of-range values are moved into range: BufferSize 10 becomes 2048, FragmentSize 100
        // becomes 1024, and a minimum of 20 above the maximum of 10 is lowered to 10.
        ORB o = orb(null, "BufferSize", "10", "FragmentSize", "100", "ThreadPool.MinimumSize", "20", "ThreadPool.MaximumSize", "10");
        assertEquals(2048, o.getBufferSize());
        assertEquals(1024, o.getFragmentSize());
        assertEquals(10, o.getThreadPoolMinSize());
        assertEquals(10, o.getThreadPoolMaxSize());
        // FragmentSize 0 leaves the ORB without a buffer pool. A maximum thread pool size of 0
        // means Integer.MAX_VALUE, except when the pool is growable, where 0 is kept.
        o = orb(null, "FragmentSize", "0", "ThreadPool.MaximumSize", "0");
        assertEquals(0, o.getFragmentSize());
        assertNull(o.getBufferPool());
        assertEquals(Integer.MAX_VALUE, o.getThreadPoolMaxSize());
        o = orb(null, "ThreadPool.MaximumSize", "0", "ThreadPool.IsGrowable", "true");
        assertEquals(0, o.getThreadPoolMaxSize());
    }

    @Test
    void deprecatedNamesAndClashes()
    {
        // The org.omg.CORBA.ORBInitialPort name sets the port when BootstrapPort is absent, but
        // BootstrapPort wins when both are given. sendCodeSetContext "true" turns on always
        // sending connection contexts; "maybe" leaves it off.
        ORB o = orb(null, "org.omg.CORBA.ORBInitialPort", "3000", "sendCodeSetContext", "true");
        assertEquals(3000, o.getBootstrapPort());
        assertTrue(o.alwaysSendConnectionContexts());
        o = orb(null, "BootstrapPort", "3001", "org.omg.CORBA.ORBInitialPort", "3000", "sendCodeSetContext", "maybe");
        assertEquals(3001, o.getBootstrapPort());
        assertFalse(o.alwaysSendConnectionContexts());
    }

    @Test
    void booleanWords()
    {
        // "YES", an empty value and "true" each turn their flag on, while "disable" turns
        // SINOClient off.
        ORB o = orb(null, "EnableServerKeepAlive", "YES", "enableClientCallbacks", "", "iiop.noLocalCopies", "true",
                "SINOClient", "disable");
        assertTrue(o.getServerKeepAlive() && o.getClientCallback() && o.noLocalCopies());
        assertFalse(o.isSINOClient());
    }

    @Test
    void invalidValuesKeepDefaults()
    {
        // Unparseable numbers, unknown words, an unknown transport mode and an unknown encoding
        // are each ignored. The settings keep their defaults: timeouts and listener port 0, the
        // three flags false, and the char encoding value asserted below.
        ORB o = orb(null, "RequestTimeout", "abc", "DynamicStubs", "sometimes", "EnableServerKeepAlive", "maybe", "ListenerPort", "x",
                "TransportMode", "XYZ", "ORBCharEncoding", "bogus");
        assertEquals(0, o.getRequestTimeout());
        assertFalse(o.useProxyStubs() || o.getServerKeepAlive() || o.useCFW());
        assertEquals(0, o.getListenerPort());
        assertEquals(0x05010001, o.getCharEncoding());
    }

    /**
     * One class implements both plugin interfaces, so the test can check that a single instance,
     * initialised once, serves both.
     */
    public static class Plug implements PMIPlugin, WLMPlugin
    {
        com.ibm.CORBA.iiop.ORB orb;
        int inits;

        public void init(com.ibm.CORBA.iiop.ORB orb)
        {
            this.orb = orb;
            inits++;
        }
    }

    @Test
    void pluginsEnabledAndDisabled()
    {
        // A plugin property with an empty value loads the plugin. The same key set to "FALSE" in
        // the ORB properties disables it, although the system property is still set.
        sys(PLUG + Plug.class.getName(), "");
        ORB o = orb(null);
        Plug p = (Plug) o.getPMIServer();
        assertSame(p, o.getWLMPlugin());
        assertSame(o, p.orb);
        assertEquals(1, p.inits);
        assertEquals(1, o.getPlugins(PMIPlugin.class.getName()).length);
        o = orb(null, PLUG + Plug.class.getName(), "FALSE");
        assertNull(o.getPMIServer());
    }

    /**
     * Records its calls in events; InitB returns right after recording pre, so only InitA
     * registers "Foo", adds interceptors and allocates slots.
     */
    public static class InitA extends LocalObject implements ORBInitializer
    {
        public void pre_init(ORBInitInfo info)
        {
            events.add(getClass().getSimpleName() + ".pre");
            if (this instanceof InitB)
                return;
            try
            {
                info.register_initial_reference("Foo", new LocalObject());
                // Adds proxy interceptors whose methods all return the given name. Both empty
                // names are accepted. The second "x" raises DuplicateName, which leaves the loop,
                // so three interceptors are registered.
                for (String name : new String[] {"", "", "x", "x"})
                    info.add_client_request_interceptor((ClientRequestInterceptor) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class[] {ClientRequestInterceptor.class}, (pr, m, a) -> name));
            }
            catch (DuplicateName ex)
            {
                events.add("duplicate " + ex.name);
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
            // Two allocations give slot ids 0 and 1, printed together as "01", followed by the ORB
            // id.
            events.add("slots " + info.allocate_slot_id() + info.allocate_slot_id() + " " + info.orb_id());
        }

        public void post_init(ORBInitInfo info)
        {
            try
            {
                events.add(getClass().getSimpleName() + ".post " + (info.resolve_initial_references("Foo") != null));
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static class InitB extends InitA
    {
    }

    @Test
    void initializersRunInOrder() throws Exception
    {
        String init = "org.omg.PortableInterceptor.ORBInitializerClass.";
        sys(init + InitA.class.getName(), "");
        // InitA is named both as a system property and as an ORB property, yet runs once. The
        // expected events show every pre_init before any post_init, InitA before InitB, and "Foo"
        // resolvable in both post_init calls.
        ORB o = orb(new String[] {"-ORBId", "i"}, init + InitB.class.getName(), "", init + InitA.class.getName(), "");
        assertEquals(List.of("InitA.pre", "duplicate x", "slots 01 i", "InitB.pre", "InitA.post true", "InitB.post true"), events);
        assertNotNull(o.resolve_initial_references("Foo"));
        assertEquals(3, ((com.ibm.rmi.pi.InterceptorManager) o.getInterceptorManager()).getClientRequestInterceptors().size());
    }

    @Test
    void transportModes() throws Exception
    {
        String cfw = PLUG + ChannelFrameworkPlugin.class.getName();
        // Naming both the channel framework plugin and the socket transport plugin is rejected
        // with INTERNAL.
        assertThrows(INTERNAL.class, () -> orb(null, cfw, "", PLUG + SocketTransport.class.getName(), ""));
        sys(ChannelFrameworkPlugin.POLICY_PROPERTY, "NEVER");
        // With policy NEVER and TransportMode CFW, the ORB uses the channel framework without a
        // work queue. It has no socket timer despite SocketWriteTimeout, and the plugin's
        // transport becomes the transport manager's plugin transport.
        ORB o = orb(null, cfw, "", "TransportMode", "CFW", "SocketWriteTimeout", "5");
        assertTrue(o.useCFW());
        assertFalse(o.useWorkQueue());
        assertNull(o.getSocketTimer());
        IIOPChannelPlugin plugin = (IIOPChannelPlugin) o.getPlugin(IIOPChannelPlugin.class.getName());
        assertSame(plugin.getTransport(), ((TransportManager) o.getTransport()).getPluginTransport());
        RemoteInvocationTest.Echo e = new RemoteInvocationTest.Echo();
        o.connect(e);
        // A second, default ORB calls the servant through its stringified reference, which checks
        // that requests travel over this transport.
        assertEquals("a1/2", new RemoteInvocationTest.EchoStub(orb(null).string_to_object(o.object_to_string(e))).call("echo", "a", 1));
        sys(ChannelFrameworkPlugin.POLICY_PROPERTY, "ALWAYS");
        assertNotNull(orb(null, cfw, "").getThreadPool());
    }

    @Test
    void stateErrors() throws Exception
    {
        // An ORB made by its constructor but never initialised rejects list_initial_services with
        // BAD_INV_ORDER.
        ORB fresh = new com.ibm.CORBA.iiop.ORB();
        assertThrows(BAD_INV_ORDER.class, fresh::list_initial_services);
        ORB o = orb(null);
        Thread runner = new Thread(o::run);
        runner.setDaemon(true);
        runner.start();
        // Waits until run blocks, so shutdown acts on a running ORB. shutdown(true) releases run
        // and leaves the ORB INACTIVE; run is then refused, and a second destroy raises
        // OBJECT_NOT_EXIST.
        while (runner.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        o.shutdown(true);
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(ORB.INACTIVE, o.getState());
        assertThrows(BAD_INV_ORDER.class, o::run);
        o.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, o::destroy);
    }
}
