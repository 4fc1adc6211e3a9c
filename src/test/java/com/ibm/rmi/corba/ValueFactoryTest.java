/*
 * Tests value factories and the code base served to clients. It checks values rebuilt through
 * registered factories during a remote call, and Java class metadata fetched from the
 * SendingContext CodeBase reference carried in reply service contexts. It also checks the rules
 * for registering, unregistering and looking up factories, including checks by a container plugin.
 * Each test creates its own ORBs and shuts them down or destroys them in finally.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.rmi.iiop.RemoteInvocationTest;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.portable.*;

class ValueFactoryTest
{
    static final String POINT = "IDL:test/Point:1.0";

    /**
     * Only x is marshaled; madeBy shows how the object was made: "new" by the constructor,
     * "factory" by PointFactory.
     */
    public static class Point implements StreamableValue
    {
        int x;
        String madeBy = "new";

        public void _read(org.omg.CORBA.portable.InputStream in)
        {
            x = in.read_long();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out)
        {
            out.write_long(x);
        }

        public org.omg.CORBA.TypeCode _type()
        {
            return null;
        }

        public String[] _truncatable_ids()
        {
            return new String[] { POINT };
        }
    }

    static class PointFactory implements ValueFactory
    {
        /**
         * Creates and marks the instance itself, then lets read_value fill its state from the
         * stream.
         */
        public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in)
        {
            Point p = new Point();
            p.madeBy = "factory";
            return in.read_value(p);
        }
    }

    /** Found by the IDL mapping's name: the repository id's class name + DefaultFactory. */
    public static class ShapeDefaultFactory extends PointFactory
    {
    }

    /** A container that refuses ids containing "denied". */
    public static class Container implements J2EEContainerPlugin
    {
        public void init(com.ibm.CORBA.iiop.ORB orb)
        {
        }

        public void checkRegister_value_factory(String id)
        {
            // Ids containing "denied" get NO_PERMISSION; unregistering applies the same check.
            if (id.contains("denied"))
                throw new NO_PERMISSION(id);
        }

        public void checkUnregister_value_factory(String id)
        {
            checkRegister_value_factory(id);
        }
    }

    static class PointEcho extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids()
        {
            return new String[] { "IDL:test/PointEcho:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h)
        {
            // Reads the incoming Point, increments x and returns it followed by madeBy, so the
            // client sees how the server's copy was made.
            Point p = (Point) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            p.x++;
            OutputStream out = h.createReply();
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(p);
            out.write_string(p.madeBy);
            return out;
        }
    }

    @Test
    void valueRebuiltByRegisteredFactory() throws Exception
    {
        ORB server = RemoteInvocationTest.orb(), client = RemoteInvocationTest.orb();
        try
        {
            // Both sides register the factory, so each rebuilds the value with it: 41 goes out, 42
            // comes back, and both the returned object and the server's string say "factory".
            server.register_value_factory(POINT, new PointFactory());
            client.register_value_factory(POINT, new PointFactory());
            PointEcho servant = new PointEcho();
            server.connect(servant);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
            Point p = new Point();
            p.x = 41;
            org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) stub._request("echo", true);
            out.write_value(p);
            org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) stub._invoke(out);
            Point back = (Point) in.read_value();
            assertEquals(42, back.x);
            assertEquals("factory", back.madeBy);
            assertEquals("factory", in.read_string());
            stub._releaseReply(in);
        }
        finally
        {
            server.shutdown(true);
            client.shutdown(true);
        }
    }

    /**
     * Shape adds a public int and a String to Base, giving the CodeBase one base and two fields to
     * describe.
     */
    public static class Base implements java.io.Serializable
    {
    }

    public static class Shape extends Base
    {
        public int corners;
        String label;
    }

    /** Keeps the SendingContextRunTime context of the replies. */
    public static class CodeBaseCatcher extends org.omg.CORBA.LocalObject
            implements org.omg.PortableInterceptor.ORBInitializer, org.omg.PortableInterceptor.ClientRequestInterceptor
    {
        /**
         * Written by receive_reply and read by the test after the call returns; the last reply
         * that carries the context sets it.
         */
        static volatile byte[] codeBase;

        public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info)
        {
            try
            {
                // Registers this same object as the client request interceptor.
                info.add_client_request_interceptor(this);
            }
            catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName ex)
            {
            }
        }

        public void receive_reply(org.omg.PortableInterceptor.ClientRequestInfo ri)
        {
            try
            {
                // A reply without the SendingContextRunTime context raises BAD_PARAM, which leaves
                // the previous value in place.
                codeBase = ri.get_reply_service_context(org.omg.IOP.SendingContextRunTime.value).context_data;
            }
            catch (BAD_PARAM ex)
            {
            }
        }

        public void post_init(org.omg.PortableInterceptor.ORBInitInfo info) { }
        public String name() { return ""; }
        public void destroy() { }
        public void send_request(org.omg.PortableInterceptor.ClientRequestInfo ri) { }
        public void send_poll(org.omg.PortableInterceptor.ClientRequestInfo ri) { }
        public void receive_exception(org.omg.PortableInterceptor.ClientRequestInfo ri) { }
        public void receive_other(org.omg.PortableInterceptor.ClientRequestInfo ri) { }
    }

    @Test
    void codeBaseFromReplyContext()
    {
        ORB server = RemoteInvocationTest.orb(),
            client = RemoteInvocationTest.orb("org.omg.PortableInterceptor.ORBInitializerClass." + CodeBaseCatcher.class.getName(), "");
        try
        {
            PointEcho servant = new PointEcho();
            // The round trip lets a reply carrying the context reach the interceptor.
            assertFalse(client.string_to_object(server.object_to_string(servant))._non_existent());
            byte[] data = CodeBaseCatcher.codeBase;
            // The context data is an encapsulation: the low bit of the first byte gives the byte
            // order and is consumed before the CodeBase object's IOR is read.
            com.ibm.CORBA.iiop.CDRInputStream in = new com.ibm.CORBA.iiop.CDRInputStream(client, data, data.length, (data[0] & 1) != 0,
                    client.getCharEncoding(), client.getWCharEncoding());
            in.consumeEndian();
            org.omg.SendingContext._CodeBaseStub codeBase = new org.omg.SendingContext._CodeBaseStub();
            // The stub takes the delegate of the object built from that IOR, so its calls go to
            // the server's CodeBase.
            codeBase._set_delegate(((ObjectImpl) client.IORToObject(com.ibm.rmi.IOR.read(in)))._get_delegate());
            String id = com.ibm.rmi.util.RepositoryId.createForJavaType(Shape.class);
            // Shape's only base is Base, its implementation string is empty, and meta lists
            // corners as a public long and the String label as a value box.
            assertArrayEquals(new String[] { com.ibm.rmi.util.RepositoryId.createForJavaType(Base.class) }, codeBase.bases(id));
            assertEquals("", codeBase.implementation(id));
            org.omg.CORBA.ValueDefPackage.FullValueDescription fvd = codeBase.meta(id);
            assertEquals("ValueFactoryTest$Shape", fvd.name);
            assertEquals(2, fvd.members.length);
            assertEquals("corners", fvd.members[0].name);
            assertEquals(org.omg.CORBA.TCKind.tk_long, fvd.members[0].type.kind());
            assertEquals(org.omg.CORBA.PUBLIC_MEMBER.value, fvd.members[0].access);
            assertEquals(org.omg.CORBA.TCKind.tk_value_box, fvd.members[1].type.kind());
            // An id that is not a Java repository id is rejected.
            assertThrows(BAD_PARAM.class, () -> codeBase.bases("IDL:test/NotJava:1.0"));
        }
        finally
        {
            server.shutdown(true);
            client.shutdown(true);
        }
    }

    @Test
    void registrationRules()
    {
        ORB orb = RemoteInvocationTest.orb("com.ibm.CORBA.ORBPluginClass." + Container.class.getName(), "true");
        try
        {
            PointFactory f = new PointFactory();
            // Null ids, and unregistering an unknown id, are rejected. register returns the
            // factory it replaces, which is null on the first registration.
            assertThrows(BAD_PARAM.class, () -> orb.register_value_factory(null, f));
            assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory(null));
            assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:test/Unknown:1.0"));
            assertNull(orb.register_value_factory(POINT, f));
            assertSame(f, orb.register_value_factory(POINT, new PointFactory()));
            orb.unregister_value_factory(POINT);
            assertThrows(NO_PERMISSION.class, () -> orb.register_value_factory("IDL:test/denied:1.0", f));
            assertThrows(NO_PERMISSION.class, () -> orb.unregister_value_factory("IDL:test/denied:1.0"));
            // No factory is registered for Shape's id, so lookup finds ShapeDefaultFactory by
            // name; an id with no such class raises BAD_PARAM.
            assertTrue(orb.lookup_value_factory("IDL:ibm.com/rmi/corba/ValueFactoryTest$Shape:1.0") instanceof ShapeDefaultFactory);
            assertThrows(BAD_PARAM.class, () -> orb.lookup_value_factory("IDL:test/NoSuchValue:1.0"));
        }
        finally
        {
            orb.destroy();
        }
    }
}
