package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;

class InterceptorTest
{
    static final List<String> log = new java.util.Vector<>();

    public static class Init extends LocalObject implements ORBInitializer, PolicyFactory, Policy
    {
        public void pre_init(ORBInitInfo info)
        {
            try
            {
                info.allocate_slot_id();
                info.add_client_request_interceptor(new Icpt());
                info.add_server_request_interceptor(new Icpt());
                info.register_policy_factory(1000, this);
            }
            catch (Exception ex)
            {
                throw new INTERNAL(ex.toString());
            }
        }

        public void post_init(ORBInitInfo info)
        {
        }

        public Policy create_policy(int type, Any value)
        {
            return this;
        }

        public int policy_type()
        {
            return 1000;
        }

        public Policy copy()
        {
            return this;
        }

        public void destroy()
        {
        }
    }

    static class Icpt extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor
    {
        public String name()
        {
            return "";
        }

        public void destroy()
        {
        }

        public void send_request(ClientRequestInfo ri)
        {
            if (ri.operation().equals("deny"))
                throw new NO_PERMISSION();
            try
            {
                ri.add_request_service_context(new ServiceContext(77, ri.get_slot(0).extract_string().getBytes()), false);
            }
            catch (InvalidSlot ex)
            {
                fail();
            }
        }

        public void send_poll(ClientRequestInfo ri)
        {
        }

        public void receive_reply(ClientRequestInfo ri)
        {
            log.add("reply " + new String(ri.get_reply_service_context(78).context_data));
        }

        public void receive_exception(ClientRequestInfo ri)
        {
            log.add(ri.received_exception_id());
        }

        public void receive_other(ClientRequestInfo ri)
        {
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest
        {
            try
            {
                Any a = ri.get_slot(0);
                a.insert_string(new String(ri.get_request_service_context(77).context_data));
                ri.set_slot(0, a);
            }
            catch (InvalidSlot ex)
            {
                fail();
            }
        }

        public void receive_request(ServerRequestInfo ri)
        {
            if (ri.operation().equals("reject"))
                throw new NO_PERMISSION();
        }

        public void send_reply(ServerRequestInfo ri)
        {
            ri.add_reply_service_context(new ServiceContext(78, ri.target_most_derived_interface().getBytes()), false);
        }

        public void send_exception(ServerRequestInfo ri)
        {
        }

        public void send_other(ServerRequestInfo ri)
        {
        }
    }

    static ORB orb()
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        p.put("com.ibm.CORBA.RequestTimeout", "10");
        p.put("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        return ORB.init(new String[0], p);
    }

    /** The servant answers with its thread's slot 0. */
    static class Echo extends ObjectImpl implements InvokeHandler
    {
        final Current current;

        Echo(ORB orb) throws Exception
        {
            current = (Current) orb.resolve_initial_references("PICurrent");
        }

        public String[] _ids()
        {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h)
        {
            OutputStream out = h.createReply();
            try
            {
                out.write_string(current.get_slot(0).extract_string());
            }
            catch (InvalidSlot ex)
            {
                fail();
            }
            return out;
        }
    }

    static String call(ObjectImpl o, String op) throws Exception
    {
        return o._invoke(o._request(op, true)).read_string();
    }

    @Test
    void interceptorsCarrySlotsAndServiceContexts() throws Exception
    {
        ORB server = orb(), client = orb();
        try
        {
            Echo e = new Echo(server);
            server.connect(e);
            ObjectImpl o = (ObjectImpl) client.string_to_object(server.object_to_string(e));
            Current pic = (Current) client.resolve_initial_references("PICurrent");
            Any a = client.create_any();
            a.insert_string("hi");
            pic.set_slot(0, a);
            log.clear();
            assertEquals("hi", call(o, "echo"));
            assertEquals(List.of("reply IDL:test/Echo:1.0"), log);

            // rules: an exception from send_request goes to the caller; one from the server's
            // receive_request reaches the client and its receive_exception; invalid slots
            log.clear();
            assertThrows(NO_PERMISSION.class, () -> call(o, "deny"));
            assertThrows(NO_PERMISSION.class, () -> call(o, "reject"));
            assertEquals(List.of("IDL:omg.org/CORBA/NO_PERMISSION:1.0"), log);
            assertThrows(InvalidSlot.class, () -> pic.get_slot(1));
        }
        finally
        {
            client.destroy();
            server.destroy();
        }
    }

    @Test
    void codecsAndPolicyFactories() throws Exception
    {
        ORB orb = orb();
        try
        {
            CodecFactory f = (CodecFactory) orb.resolve_initial_references("CodecFactory");
            Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            Any a = orb.create_any();
            a.insert_long(-5);
            assertEquals(-5, c.decode(c.encode(a)).extract_long());
            assertEquals(-5, c.decode_value(c.encode_value(a), a.type()).extract_long());
            assertThrows(TypeMismatch.class, () -> c.decode_value(c.encode_value(a), orb.get_primitive_tc(TCKind.tk_short)));
            assertThrows(FormatMismatch.class, () -> c.decode(new byte[] { 0, 0, 0, 0, 0, 0, 0, 99 }));
            assertThrows(UnknownEncoding.class, () -> f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3)));

            assertEquals(1000, orb.create_policy(1000, a).policy_type());
            assertThrows(PolicyError.class, () -> orb.create_policy(1001, a));
            assertThrows(BAD_INV_ORDER.class, () -> ((com.ibm.rmi.corba.ORB) orb).register_policy_factory(1000, new Init()));
        }
        finally
        {
            orb.destroy();
        }
    }
}
