/*
 * Checks portable interceptors by registering one local object that is at once the ORB
 * initializer, the client and server request interceptor, the IOR interceptor, a policy factory
 * and the policy it creates. A string put into PICurrent slot 0 on the client travels in request
 * service context 77 to the server, where it goes into the serving thread's slot 0 and the servant
 * echoes it. The server adds context 78, naming the target interface and the adapter, and the
 * client logs it together with IOR component 99 from the IOR interceptor. A second test covers
 * Codec creation and policy factory lookup.
 */
package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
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
    /**
     * Vector keeps appends from ORB threads synchronized; every ORB built here writes to this one
     * list.
     */
    static final List<String> log = new java.util.Vector<>();

    public static class Init extends LocalObject implements ORBInitializer, PolicyFactory, Policy, ClientRequestInterceptor,
            ServerRequestInterceptor, IORInterceptor
    {
        /**
         * Runs while each ORB initializes, so both ORBs get the same interceptors; the one slot
         * allocated is slot 0, and checked exceptions are rethrown as INTERNAL.
         */
        public void pre_init(ORBInitInfo info)
        {
            try
            {
                info.allocate_slot_id();
                info.add_client_request_interceptor(this);
                info.add_server_request_interceptor(this);
                info.add_ior_interceptor(this);
                // Requests for policy type 1000 then go to create_policy, which returns this
                // object.
                info.register_policy_factory(1000, this);
            }
            catch (Exception ex)
            {
                throw new INTERNAL(ex.toString());
            }
        }

        public void post_init(ORBInitInfo info) {}
        public Policy create_policy(int type, Any value) { return this; }
        public int policy_type() { return 1000; }
        public Policy copy() { return this; }
        public void destroy() {}
        public String name() { return ""; }
        public void send_poll(ClientRequestInfo ri) {}
        public void receive_other(ClientRequestInfo ri) {}
        public void send_exception(ServerRequestInfo ri) {}
        public void send_other(ServerRequestInfo ri) {}

        public void establish_components(IORInfo info)
        {
            // Every IOR the server creates carries component 99 holding the single byte 7.
            info.add_ior_component(new TaggedComponent(99, new byte[] { 7 }));
        }

        public void send_request(ClientRequestInfo ri)
        {
            // "deny" is stopped on the client before it is sent.
            if (ri.operation().equals("deny"))
                throw new NO_PERMISSION();
            // Slot 0 of the request info holds the caller's PICurrent value, so every call through
            // these ORBs needs a string there first, or extract_string fails.
            ri.add_request_service_context(new ServiceContext(77, slot(ri, null).extract_string().getBytes()), false);
        }

        public void receive_reply(ClientRequestInfo ri)
        {
            // Logs context 78 from the server followed by the component byte, for example
            // "IDL:test/Echo:1.0[RootPOA]7".
            log.add(new String(ri.get_reply_service_context(78).context_data) + ri.get_effective_component(99).component_data[0]);
        }

        public void receive_exception(ClientRequestInfo ri)
        {
            log.add(ri.received_exception_id());
        }

        public void receive_request_service_contexts(ServerRequestInfo ri)
        {
            // Reuses the slot's Any and stores it back, so the value reaches the servant thread's
            // PICurrent.
            Any a = slot(ri, null);
            a.insert_string(new String(ri.get_request_service_context(77).context_data));
            slot(ri, a);
        }

        public void receive_request(ServerRequestInfo ri)
        {
            // "reject" passes the client interceptor and is refused on the server.
            if (ri.operation().equals("reject"))
                throw new NO_PERMISSION();
        }

        public void send_reply(ServerRequestInfo ri)
        {
            // The target interface followed by the adapter name array, such as
            // "IDL:test/Echo:1.0[RootPOA]" for a servant of the root POA.
            String s = ri.target_most_derived_interface() + java.util.Arrays.toString(ri.adapter_name());
            ri.add_reply_service_context(new ServiceContext(78, s.getBytes()), false);
        }
    }

    // slot 0 of a request info or PICurrent; set when a is given
    static Any slot(java.lang.Object o, Any a)
    {
        try
        {
            // Only a server request info or a PICurrent is written to; the value is then read back
            // from the same object.
            if (o instanceof ServerRequestInfo && a != null)
                ((ServerRequestInfo) o).set_slot(0, a);
            else if (a != null)
                ((Current) o).set_slot(0, a);
            return o instanceof RequestInfo ? ((RequestInfo) o).get_slot(0) : ((Current) o).get_slot(0);
        }
        catch (InvalidSlot ex)
        {
            // Slot 0 exists on every ORB built here because pre_init allocates it, so InvalidSlot
            // means the test has failed.
            throw new AssertionError(ex);
        }
    }

    static ORB orb()
    {
        // The property name that ends in the initializer's class name registers it; its value is
        // empty.
        return com.ibm.rmi.iiop.RemoteInvocationTest.orb("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
    }

    // answers with its thread's PICurrent slot 0
    static class Echo extends org.omg.PortableServer.Servant implements InvokeHandler
    {
        /**
         * Resolved from the server ORB; PICurrent reads the slots of the thread that calls it.
         */
        final java.lang.Object current;

        Echo(ORB orb) throws Exception
        {
            current = orb.resolve_initial_references("PICurrent");
        }

        public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id)
        {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h)
        {
            OutputStream out = h.createReply();
            out.write_string(slot(current, null).extract_string());
            return out;
        }
    }

    static String call(ObjectImpl o, String op) throws Exception
    {
        // Sends op with a reply expected and returns the reply's first string.
        return o._invoke(o._request(op, true)).read_string();
    }

    ORB server = orb(), client = orb();

    @AfterEach
    void destroy()
    {
        client.destroy();
        server.destroy();
    }

    @Test
    void interceptorsCarrySlotsServiceContextsAndComponents() throws Exception
    {
        org.omg.PortableServer.POA root = org.omg.PortableServer.POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        ObjectImpl o = (ObjectImpl) client.string_to_object(server.object_to_string(root.servant_to_reference(new Echo(server))));
        Current pic = (Current) client.resolve_initial_references("PICurrent");
        Any hi = client.create_any();
        hi.insert_string("hi");
        // Must be set before any call, because send_request reads this slot as a string.
        slot(pic, hi);
        assertEquals("hi", call(o, "echo"));
        assertEquals(List.of("IDL:test/Echo:1.0[RootPOA]7"), log);
        log.clear();
        assertThrows(NO_PERMISSION.class, () -> call(o, "deny"));
        assertThrows(NO_PERMISSION.class, () -> call(o, "reject"));
        // One entry is expected for both calls: reject comes back from the server as NO_PERMISSION
        // and reaches receive_exception, while deny was raised by this interceptor's own
        // send_request.
        assertEquals(List.of("IDL:omg.org/CORBA/NO_PERMISSION:1.0"), log);
        // Only one slot was allocated.
        assertThrows(InvalidSlot.class, () -> pic.get_slot(1));
    }

    @Test
    void codecsAndPolicyFactories() throws Exception
    {
        CodecFactory f = (CodecFactory) client.resolve_initial_references("CodecFactory");
        // CDR encapsulation version 1.2 is accepted; version 1.3 below is not.
        Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        Any a = client.create_any();
        a.insert_long(-5);
        assertEquals(-5, c.decode(c.encode(a)).extract_long());
        // encode stores the type code with the value and encode_value does not, so decode_value
        // needs the type; given tk_short for a long it fails with TypeMismatch.
        assertEquals(-5, c.decode_value(c.encode_value(a), a.type()).extract_long());
        assertThrows(TypeMismatch.class, () -> c.decode_value(c.encode_value(a), client.get_primitive_tc(TCKind.tk_short)));
        // Bytes that do not hold an encapsulated Any fail with FormatMismatch.
        assertThrows(FormatMismatch.class, () -> c.decode(new byte[] { 0, 0, 0, 0, 0, 0, 0, 99 }));
        assertThrows(UnknownEncoding.class, () -> f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3)));
        assertEquals(1000, client.create_policy(1000, a).policy_type());
        // Only type 1000 has a factory, so type 1001 raises PolicyError.
        assertThrows(PolicyError.class, () -> client.create_policy(1001, a));
        // Registering another factory for type 1000 after initialization is refused with
        // BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, () -> ((com.ibm.rmi.corba.ORB) client).register_policy_factory(1000, new Init()));
    }
}
