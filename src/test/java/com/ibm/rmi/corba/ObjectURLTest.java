/*
 * Tests turning object URLs (corbaloc, corbaname and file URLs) into references, and resolving
 * initial references between ORBs. A server ORB is started once. It registers an Echo servant as
 * initial reference "Echo" and binds it as "a/b" in its NameService. The port of the servant's
 * IIOP profile is where client ORBs send corbaloc and bootstrap requests. Every successful call
 * through echo returns "hi1/2".
 */
package com.ibm.rmi.corba;

import static com.ibm.rmi.iiop.RemoteInvocationTest.orb;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORBPackage.InvalidName;

import com.ibm.rmi.iiop.RemoteInvocationTest.Echo;
import com.ibm.rmi.iiop.RemoteInvocationTest.EchoStub;

class ObjectURLTest
{
    static ORB server, client;
    static int port;

    static String echo(org.omg.CORBA.Object o) throws Exception
    {
        return new EchoStub(o).call("echo", "hi", 1);
    }

    @BeforeAll
    static void serve() throws Exception
    {
        server = orb("org.omg.PortableInterceptor.ORBInitializerClass." + naming.NameServiceStandIn.Initializer.class.getName(), "");
        Echo echo = new Echo();
        server.register_initial_reference("Echo", echo);
        ((naming.NameServiceStandIn) server.resolve_initial_references("NameService")).bind("a/b", echo);
        port = server.objectToIOR(echo).getProfile().getPort();
        client = orb();
    }

    @AfterAll
    static void stop()
    {
        server.destroy();
        client.destroy();
    }

    @Test
    void corbalocResolvedAndCalled() throws Exception
    {
        // The first address, port 1, is expected to fail, so resolution falls through to the
        // second address; %45 is the escaped form of the key "Echo".
        assertEquals("hi1/2", echo(client.string_to_object("corbaloc::localhost:1,iiop:1.2@localhost:" + port + "/%45cho")));
    }

    @Test
    void corbanameResolvedAndCalled() throws Exception
    {
        // corbaname resolves "a/b" in the NameService found at the server's port.
        assertEquals("hi1/2", echo(client.string_to_object("corbaname::localhost:" + port + "#a/b")));
    }

    @Test
    void initialReferencesFromSecondOrb() throws Exception
    {
        // BootstrapPort points at the server, so initial references and the list of services come
        // from there.
        ORB c = orb("com.ibm.CORBA.BootstrapPort", "" + port);
        assertEquals("hi1/2", echo(c.resolve_initial_references("Echo")));
        assertTrue(Arrays.asList(c.list_initial_services()).containsAll(Arrays.asList("Echo", "NameService")));
        c.destroy();
        // ORBInitRef maps "Thing" straight to a corbaloc URL; names not listed there, such as
        // NameService, fall back to ORBDefaultInitRef.
        c = orb(new String[] { "-ORBInitRef", "Thing=corbaloc::localhost:" + port + "/Echo" },
                "org.omg.CORBA.ORBDefaultInitRef", "corbaloc::localhost:" + port);
        assertEquals("hi1/2", echo(c.resolve_initial_references("Thing")));
        assertTrue(c.resolve_initial_references("NameService")._is_a(org.omg.CosNaming.NamingContextExtHelper.id()));
        c.destroy();
    }

    @Test
    void urlRules() throws Exception
    {
        // Each string breaks a rule: no object key, a non-numeric port, an unknown protocol, a
        // truncated escape, and an unsupported scheme.
        for (String s : new String[] { "corbaloc::localhost:2809", "corbaloc::localhost:x/k", "corbaloc:foo:localhost/k",
                "corbaloc::localhost/%4", "http://localhost/x" })
            assertThrows(BAD_PARAM.class, () -> ORB.createObjectURL(s), s);
        // A file URL's content is parsed as a URL in turn, so f1 leads through f2 to a corbaloc;
        // once f2 points back to f1, the loop is rejected with BAD_PARAM.
        Path f1 = Files.createTempFile("url", ".txt"), f2 = Files.createTempFile("url", ".txt");
        Files.writeString(f1, f2.toUri() + "\n");
        Files.writeString(f2, "corbaloc:rir:/Echo\n");
        assertTrue(ORB.createObjectURL(f1.toUri().toString()) instanceof Corbaloc);
        Files.writeString(f2, f1.toUri() + "\n");
        assertThrows(BAD_PARAM.class, () -> ORB.createObjectURL(f1.toUri().toString()));
    }

    @Test
    void initialReferenceRules() throws Exception
    {
        Path refs = Files.createTempFile("refs", ".txt");
        Files.writeString(refs, "X=corbaloc::localhost:" + port + "/Echo\n");
        // With these settings X is not found by either resolve call, while the ORB below, with
        // SINOClient false, resolves X from the same file.
        ORB c = orb("com.ibm.CORBA.BootstrapPort", "1", "com.ibm.CORBA.InitialReferencesURL", refs.toUri().toString());
        assertThrows(InvalidName.class, () -> c.resolve_initial_references("X"));
        assertThrows(BAD_PARAM.class, () -> c.string_to_object("corbaloc:rir:/X"));
        // Registering a null object fails with minor code 27 in the low 12 bits.
        assertEquals(27, assertThrows(BAD_PARAM.class, () -> c.register_initial_reference("Nil", null)).minor & 0xfff);
        c.destroy();
        ORB d = orb("com.ibm.CORBA.SINOClient", "false", "com.ibm.CORBA.InitialReferencesURL", refs.toUri().toString());
        assertEquals("hi1/2", echo(d.resolve_initial_references("X")));
        d.destroy();
    }
}
