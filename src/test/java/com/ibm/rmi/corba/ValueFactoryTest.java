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

    @Test
    void registrationRules()
    {
        ORB orb = RemoteInvocationTest.orb("com.ibm.CORBA.ORBPluginClass." + Container.class.getName(), "true");
        try
        {
            PointFactory f = new PointFactory();
            assertThrows(BAD_PARAM.class, () -> orb.register_value_factory(null, f));
            assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory(null));
            assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:test/Unknown:1.0"));
            assertNull(orb.register_value_factory(POINT, f));
            assertSame(f, orb.register_value_factory(POINT, new PointFactory()));
            orb.unregister_value_factory(POINT);
            assertThrows(NO_PERMISSION.class, () -> orb.register_value_factory("IDL:test/denied:1.0", f));
            assertThrows(NO_PERMISSION.class, () -> orb.unregister_value_factory("IDL:test/denied:1.0"));
            assertTrue(orb.lookup_value_factory("IDL:com/ibm/rmi/corba/ValueFactoryTest$Shape:1.0") instanceof ShapeDefaultFactory);
            assertThrows(BAD_PARAM.class, () -> orb.lookup_value_factory("IDL:test/NoSuchValue:1.0"));
        }
        finally
        {
            orb.destroy();
        }
    }
}
