/*
 * Runs two ORBs in one JVM, a server and a client, and sends requests between them over loopback
 * IIOP connections. Each test connects an Echo servant on the server, turns its reference into a
 * string and reads it back on the client. It then calls the servant through EchoStub, which writes
 * an operation name, a string and a long, and reads back a string and a long. The static orb
 * helper builds every ORB from shared default properties, which tests override per case and which
 * the other test classes reuse. Both ORBs are made fresh for each test and destroyed after it.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.ORB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

public class RemoteInvocationTest
{
    static final String ID = "IDL:test/Echo:1.0";

    /**
     * Same as the two-argument form with no command-line arguments.
     */
    public static ORB orb(java.lang.Object... kv)
    {
        return orb(new String[0], kv);
    }

    public static ORB orb(String[] args, java.lang.Object... kv)
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        p.put("com.ibm.CORBA.RequestTimeout", "10");
        // kv holds key/value pairs in order, and a null value removes the default key instead of
        // setting it, so orb("com.ibm.CORBA.ListenerPort", null) drops the listener port; an
        // odd-length kv fails with ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] == null)
                p.remove(kv[i]);
            else
                p.put(kv[i], kv[i + 1]);
        return (ORB) ORB.init(args, p);
    }

    public static class Echo extends ObjectImpl implements InvokeHandler
    {
        /**
         * Counted down by the oneway "note" operation, so a test can wait for a request that sends
         * no reply.
         */
        final CountDownLatch noted = new CountDownLatch(1);

        public String[] _ids()
        {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h)
        {
            // Every operation first reads the string and the long, matching what EchoStub.call
            // always writes, so the body is consumed even for operations that ignore it.
            String s = in.read_string();
            int n = in.read_long();
            // Only "oops" gets an exception reply; its body starts with a repository id string,
            // which the client sees as an ApplicationException's id.
            OutputStream out = op.equals("oops") ? h.createExceptionReply() : h.createReply();
            switch (op)
            {
                case "sleep":
                    // n is in milliseconds; widening to long before multiplying keeps n = 2000 at
                    // 2,000,000,000 ns, which is past the int range.
                    java.util.concurrent.locks.LockSupport.parkNanos(n * 1000000L);
                    // fall through
                case "echo":
                    // For "echo" with ("hi", 21) this writes "hi21" and 42, which the stub joins
                    // as "hi21/42".
                    out.write_string(s + n);
                    out.write_long(2 * n);
                    return out;
                case "oops":
                    out.write_string("IDL:test/Oops:1.0");
                    return out;
                case "fail":
                    // Sent back as a system exception; the client receives the same minor code 42
                    // and the COMPLETED_YES status.
                    throw new BAD_PARAM(s, 42, CompletionStatus.COMPLETED_YES);
                case "note":
                    noted.countDown();
                    // The oneway call returns no reply body.
                    return null;
                case "stop":
                    // The shutdown test expects this call, made from inside a request, to throw
                    // BAD_INV_ORDER, so the request ends with that exception.
                    _orb().shutdown(true);
                default:
                    throw new BAD_OPERATION(op);
            }
        }
    }

    /**
     * A client-side view that takes the delegate of any ObjectImpl reference, so its requests go
     * through that reference's connection.
     */
    public static class EchoStub extends ObjectImpl
    {
        public EchoStub(org.omg.CORBA.Object o)
        {
            _set_delegate(((ObjectImpl) o)._get_delegate());
        }

        public String[] _ids()
        {
            return new String[] { ID };
        }

        public String call(String op, String s, int n) throws ApplicationException, RemarshalException
        {
            InputStream in = null;
            try
            {
                OutputStream out = _request(op, !op.equals("note"));
                out.write_string(s);
                out.write_long(n);
                in = _invoke(out);
                // in is null when no reply comes back, as for the oneway "note"; otherwise the
                // reply's string and long are joined with "/".
                return in == null ? null : in.read_string() + "/" + in.read_long();
            }
            finally
            {
                // Runs on success and on exceptions, and releases the reply even when it is null.
                _releaseReply(in);
            }
        }
    }

    /**
     * Tests that need other properties destroy one of these and assign a replacement, so the
     * destroy method below still cleans up whichever ORB is current.
     */
    ORB server = orb(), client = orb();

    @AfterEach
    void destroy()
    {
        server.destroy();
        client.destroy();
    }

    static EchoStub connected(ORB server, ORB client, Echo servant)
    {
        server.connect(servant);
        // The servant is connected on the server and its stringified IOR is read by the client, so
        // the stub talks to it over the connection.
        return new EchoStub(client.string_to_object(server.object_to_string(servant)));
    }

    @Test
    void remoteInvocation() throws Exception
    {
        Echo servant = new Echo();
        EchoStub s = connected(server, client, servant);
        assertEquals("hi21/42", s.call("echo", "hi", 21));
        assertTrue(s._is_a(ID));
        assertTrue(s._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(s._is_a("IDL:test/Other:1.0"));
        assertFalse(s._non_existent());
        // A second reference from a separate stringification must be equivalent to the first and
        // hash to the same value below the bound 1000.
        EchoStub t = new EchoStub(client.string_to_object(server.object_to_string(servant)));
        assertTrue(s._is_equivalent(t));
        assertEquals(s._hash(1000), t._hash(1000));
    }

    /**
     * An RMI-IIOP stub carrying the Echo repository id, used to check Java serialization of stubs.
     */
    public static class RmiStub extends javax.rmi.CORBA.Stub
    {
        public String[] _ids()
        {
            return new String[] { ID };
        }
    }

    @Test
    void rmiStubSerializedAndConnected() throws Exception
    {
        RmiStub stub = new RmiStub();
        stub._set_delegate(connected(server, client, new Echo())._get_delegate());
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Serializing writes the stub's object reference; the copy read back has no ORB until
        // connect attaches it to the client.
        new java.io.ObjectOutputStream(b).writeObject(stub);
        RmiStub back = (RmiStub) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
        back.connect(client);
        assertEquals("s1/2", new EchoStub(back).call("echo", "s", 1));
        // The stub and its deserialized copy are expected to be equal and to have the same hash
        // code.
        assertEquals(stub, back);
        assertEquals(stub.hashCode(), back.hashCode());
    }

    @Test
    void objectReferences() throws Exception
    {
        // The servant is not connected beforehand; object_to_string connects it, so the call below
        // reaches it.
        String ior = server.object_to_string(new Echo());
        assertEquals("a1/2", new EchoStub(server.string_to_object(ior)).call("echo", "a", 1));
        // A null reference stringifies to a nil IOR, which reads back as null.
        assertNull(client.string_to_object(server.object_to_string(null)));
        // A LocalObject cannot be marshalled into an IOR.
        assertThrows(MARSHAL.class, () -> server.object_to_string(new LocalObject()));
    }

    @Test
    void servingObjects() throws Exception
    {
        Echo servant = new Echo();
        // The resolver gets object keys as bytes; it maps "k1" to servant and every other key to
        // null.
        ObjectResolver resolver = key -> new String(key.getBytes()).equals("k1") ? servant : null;
        server.destroy();
        // ListenerPort is removed and the ORB listens on an ORBListenEndpoints address instead,
        // with the resolver installed.
        server = orb("com.ibm.CORBA.ObjectResolver", resolver, "com.ibm.CORBA.ListenerPort", null,
                "org.omg.CORBA.ORBListenEndpoints", "iiop://:0");
        // Both registrations share the server's own IIOP profile, so their IORs point at its
        // listener.
        Profile profile = server.getTransport().getServerIIOPProfile();
        Echo k1 = new Echo(), k2 = new Echo();
        server.register(k1, "k1".getBytes(), profile);
        server.register(k2, "k2".getBytes(), profile);
        assertEquals("r1/2", new EchoStub(client.string_to_object(server.object_to_string(k1))).call("echo", "r", 1));
        EchoStub gone = new EchoStub(client.string_to_object(server.object_to_string(k2)));
        // k2 was registered, but the resolver returns null for its key, and the test expects
        // OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> gone.call("echo", "r", 1));
        // Registering on the client ORB is expected to fail with OBJ_ADAPTER.
        assertThrows(OBJ_ADAPTER.class, () -> client.register(new Echo(), "k".getBytes(), profile));
        Echo other = new Echo();
        EchoStub s = connected(server, client, other);
        // After disconnect the object is reported as non-existent instead of the call raising an
        // exception.
        server.disconnect(other);
        assertTrue(s._non_existent());
    }

    @Test
    void locateRequests() throws Exception
    {
        client.destroy();
        // The client is rebuilt with locate requests enabled, and a normal call must still succeed
        // with them.
        client = orb("com.ibm.CORBA.enableLocateRequest", "true");
        Echo servant = new Echo();
        String ior = server.object_to_string(servant);
        assertEquals("a1/2", new EchoStub(client.string_to_object(ior)).call("echo", "a", 1));
        server.disconnect(servant);
        // a oneway ends in OBJECT_NOT_EXIST only through the LocateReply
        assertThrows(OBJECT_NOT_EXIST.class, () -> new EchoStub(client.string_to_object(ior)).call("note", "x", 1));
    }

    @Test
    void exceptionsAndOneway() throws Exception
    {
        Echo servant = new Echo();
        EchoStub s = connected(server, client, servant);
        // The exception reply's first string is read as the id, and getInputStream still starts at
        // that id, so reading it again gives the same string.
        ApplicationException ae = assertThrows(ApplicationException.class, () -> s.call("oops", "x", 1));
        assertEquals("IDL:test/Oops:1.0", ae.getId());
        assertEquals("IDL:test/Oops:1.0", ae.getInputStream().read_string());
        BAD_PARAM bp = assertThrows(BAD_PARAM.class, () -> s.call("fail", "x", 1));
        assertEquals(42, bp.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, bp.completed);
        // The oneway call returns null at once; the latch shows that the server ran it, within 5
        // seconds.
        assertNull(s.call("note", "x", 1));
        assertTrue(servant.noted.await(5, TimeUnit.SECONDS));
    }

    @Test
    void giopVersion() throws Exception
    {
        // This ORB uses at most GIOP minor version 1.
        ORB old = orb("com.ibm.CORBA.MaxGIOPMinor", "1");
        // A plain socket that never answers GIOP; it only reads the start of the first message.
        try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getByName("localhost")))
        {
            Future<Byte> minor = ForkJoinPool.commonPool().submit(() -> {
                try (Socket so = raw.accept())
                {
                    // A GIOP header begins with four magic bytes, then the major and minor
                    // version, so index 5 is the minor version the client chose.
                    return so.getInputStream().readNBytes(6)[5];
                }
            });
            // The profile advertises GIOP 1.2, but the limited ORB is expected to send 1.1.
            Profile p = new Profile("localhost", raw.getLocalPort(), (byte) 1, (byte) 2, "k".getBytes(), null);
            EchoStub s = new EchoStub(old.IORToObject(new com.ibm.rmi.IOR(ID, p)));
            // The socket closes after reading without replying, so the call fails with
            // COMM_FAILURE.
            assertThrows(COMM_FAILURE.class, () -> s.call("echo", "x", 1));
            assertEquals(1, minor.get(5, TimeUnit.SECONDS).byteValue());
            // The limited ORB still works with the normal server.
            assertEquals("v1/2", connected(server, old, new Echo()).call("echo", "v", 1));
            p = client.objectToIOR(connected(server, client, new Echo())).getProfile();
            // Rebuilds a live object's profile at GIOP 1.0 with the same host, port and key; the
            // call must still work and give "w2/4".
            p = new Profile(p.getHost(), p.getPort(), (byte) 1, (byte) 0, p.getObjectKeyObject().getBytes(), null);
            assertEquals("w2/4", new EchoStub(client.IORToObject(new com.ibm.rmi.IOR(ID, p))).call("echo", "w", 2));
        }
        finally
        {
            old.destroy();
        }
    }

    @Test
    void retriesAndTimeouts() throws Exception
    {
        client.destroy();
        // The request timeout is shorter than the 2000 ms sleep below, so that call ends in
        // NO_RESPONSE; a failing request is retried twice, 100 ms apart.
        client = orb("com.ibm.CORBA.RequestTimeout", "1", "com.ibm.CORBA.requestRetriesCount", "2",
                "com.ibm.CORBA.requestRetriesDelay", "100");
        EchoStub s = connected(server, client, new Echo());
        assertThrows(NO_RESPONSE.class, () -> s.call("sleep", "x", 2000));
        // a port that is bound but not listening refuses, and cannot be the connection's own port
        try (Socket closed = new Socket())
        {
            // Bound but never listening, so connection attempts are refused.
            closed.bind(new InetSocketAddress("localhost", 0));
            Profile p = new Profile("localhost", closed.getLocalPort(), (byte) 1, (byte) 2, "k".getBytes(), null);
            EchoStub d = new EchoStub(client.IORToObject(new com.ibm.rmi.IOR(ID, p)));
            long t0 = System.nanoTime();
            assertThrows(COMM_FAILURE.class, () -> d.call("echo", "x", 1));
            // Two retries with a 100 ms delay add at least 200 ms, which is 200,000,000 ns.
            assertTrue(System.nanoTime() - t0 >= 200000000L);
        }
    }

    @Test
    void shutdownWaitsForRequestsAndIsRefusedInOne() throws Exception
    {
        EchoStub s = connected(server, client, new Echo());
        // The servant calls shutdown(true) while it is serving this very request, and that call is
        // refused.
        BAD_INV_ORDER refused = assertThrows(BAD_INV_ORDER.class, () -> s.call("stop", "x", 1));
        assertEquals(0x4f4d0003, refused.minor);
        // A 1000 ms request starts on another thread, and shutdown is called 300 ms later while it
        // runs; shutdown(true) must wait for it, so "x1000/2000" still arrives and the ORB ends
        // INACTIVE.
        Future<String> slow = ForkJoinPool.commonPool().submit(() -> s.call("sleep", "x", 1000));
        Thread.sleep(300);
        server.shutdown(true);
        assertEquals("x1000/2000", slow.get(5, TimeUnit.SECONDS));
        assertEquals(ORB.INACTIVE, server.getState());
    }

    @Test
    void socketWriteTimer() throws Exception
    {
        client.destroy();
        // A socket write timeout is set, so a blocked write is ended with an error.
        client = orb("com.ibm.CORBA.SocketWriteTimeout", "1");
        try (ServerSocket raw = new ServerSocket())
        {
            // Set before bind so that accepted connections use the small buffer; the socket never
            // accepts, so only the kernel buffers take data.
            raw.setReceiveBufferSize(4096);
            raw.bind(new InetSocketAddress("localhost", 0));
            Profile p = new Profile("localhost", raw.getLocalPort(), (byte) 1, (byte) 2, "k".getBytes(), null);
            ObjectImpl o = (ObjectImpl) client.IORToObject(new com.ibm.rmi.IOR(ID, p));
            OutputStream out = o._request("big", true);
            // 1 << 24 is 16,777,216 bytes, far more than the buffers hold, so the write blocks
            // until the timer fails it with COMM_FAILURE.
            out.write_octet_array(new byte[1 << 24], 0, 1 << 24);
            assertThrows(COMM_FAILURE.class, () -> o._invoke(out));
        }
    }
}
