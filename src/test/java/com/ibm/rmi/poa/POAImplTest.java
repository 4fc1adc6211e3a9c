/*
 * Tests the portable object adapter through calls between two ORBs built by
 * RemoteInvocationTest.orb, sent through its EchoStub. The Echo servant answers with the argument,
 * a colon and the object id it finds in POACurrent, plus the long unchanged, so each reply shows
 * which id the adapter dispatched to. One test creates child POAs that use user ids, a default
 * servant and a servant activator. It then moves the shared POA manager through the holding,
 * discarding and inactive states. The other test checks which exceptions POA calls raise for
 * clashing names, policies and object states.
 */
package com.ibm.rmi.poa;

import static com.ibm.rmi.iiop.RemoteInvocationTest.orb;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.ibm.rmi.iiop.RemoteInvocationTest.EchoStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

class POAImplTest
{
    private ORB server = orb(), client = orb();

    @AfterEach
    void close()
    {
        client.destroy();
        server.destroy();
    }

    class Echo extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] {"IDL:test/Echo:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            try
            {
                // POACurrent holds the id of the object whose request this thread is serving;
                // checked exceptions are wrapped in RuntimeException.
                String id = new String(((Current) server.resolve_initial_references("POACurrent")).get_object_id());
                OutputStream out = rh.createReply();
                out.write_string(in.read_string() + ":" + id);
                out.write_long(in.read_long());
                return out;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stringifies ref on the server and reads it on the client, so the call goes over the
     * connection; the long is 0, so replies end in "/0".
     */
    private String call(org.omg.CORBA.Object ref, String arg) throws Exception
    {
        return new EchoStub(client.string_to_object(server.object_to_string(ref))).call("echo", arg, 0);
    }

    private POA root() throws Exception
    {
        return POAHelper.narrow(server.resolve_initial_references("RootPOA"));
    }

    @Test
    void childPOAsAndManagers() throws Exception
    {
        POA root = root();
        POAManager m = root.the_POAManager();
        m.activate();
        // USER_ID lets the test choose the id "a", and the reply "x:a/0" shows that id.
        POA user = root.create_POA("user", m, new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        user.activate_object_with_id("a".getBytes(), new Echo());
        org.omg.CORBA.Object a = user.id_to_reference("a".getBytes());
        assertEquals("x:a/0", call(a, "x"));
        user.deactivate_object("a".getBytes());
        // Deactivating removes the id, so a later request finds no object.
        assertThrows(org.omg.CORBA.OBJECT_NOT_EXIST.class, () -> call(a, "x"));

        // Every id of this POA goes to one default servant, so the id "any" is served without
        // being activated.
        POA dflt = root.create_POA("dflt", m, new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
            root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID)});
        dflt.set_servant(new Echo());
        assertEquals("y:any/0", call(dflt.create_reference_with_id("any".getBytes(), "IDL:test/Echo:1.0"), "y"));

        // On the first request for an id the POA asks the Activator for a servant and then keeps
        // it, so id_to_servant finds an Echo afterwards.
        POA act = root.create_POA("act", m, new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER)});
        act.set_servant_manager(new Activator());
        assertEquals("z:" + new String(new byte[8]) + "/0", call(act.create_reference("IDL:test/Echo:1.0"), "z"));
        assertTrue(act.id_to_servant(new byte[8]) instanceof Echo);

        Echo e = new Echo();
        // _this_object activates the servant in the root POA.
        org.omg.CORBA.Object r = e._this_object(server);
        // While the manager holds requests they are queued: after 200 ms the call must still be
        // pending, and it finishes once the manager is active again.
        m.hold_requests(false);
        Future<String> f = ForkJoinPool.commonPool().submit(() -> call(r, "h"));
        Thread.sleep(200);
        assertFalse(f.isDone());
        m.activate();
        assertEquals("h:" + new String(root.servant_to_id(e)) + "/0", f.get(5, TimeUnit.SECONDS));
        // A discarding manager turns requests away with TRANSIENT; after deactivate they fail with
        // OBJ_ADAPTER.
        m.discard_requests(false);
        assertThrows(org.omg.CORBA.TRANSIENT.class, () -> call(r, "d"));
        m.deactivate(false, true);
        assertThrows(org.omg.CORBA.OBJ_ADAPTER.class, () -> call(r, "d"));
    }

    /**
     * Incarnates a new Echo for any id; etherealize does nothing.
     */
    class Activator extends org.omg.CORBA.LocalObject implements ServantActivator
    {
        public Servant incarnate(byte[] id, POA poa)
        {
            return new Echo();
        }

        public void etherealize(byte[] id, POA poa, Servant s, boolean cleanup, boolean more)
        {
        }
    }

    @Test
    void policyExceptions() throws Exception
    {
        POA root = root();
        // A null manager gives the new POA a manager of its own.
        POA user = root.create_POA("user", null, new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        assertThrows(AdapterAlreadyExists.class, () -> root.create_POA("user", null, new Policy[0]));
        // USER_ID cannot be combined with IMPLICIT_ACTIVATION; index 1 points at the second,
        // conflicting policy.
        InvalidPolicy ip = assertThrows(InvalidPolicy.class, () -> root.create_POA("bad", null, new Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)}));
        assertEquals(1, ip.index);
        // No adapter activator is set, so asking for a missing child to be activated still fails.
        assertThrows(AdapterNonExistent.class, () -> root.find_POA("none", true));
        Echo e = new Echo();
        // Under USER_ID, activate_object and create_reference need system ids and get_servant
        // needs the default-servant policy, so all three raise WrongPolicy.
        assertThrows(WrongPolicy.class, () -> user.activate_object(e));
        assertThrows(WrongPolicy.class, () -> user.create_reference("IDL:test/Echo:1.0"));
        assertThrows(WrongPolicy.class, () -> user.get_servant());
        user.activate_object_with_id("a".getBytes(), e);
        // Reusing an active id is refused, and so is the same servant under a second id, because
        // ids are unique per servant by default.
        assertThrows(ObjectAlreadyActive.class, () -> user.activate_object_with_id("a".getBytes(), new Echo()));
        assertThrows(ServantAlreadyActive.class, () -> user.activate_object_with_id("b".getBytes(), e));
        assertThrows(ServantNotActive.class, () -> user.servant_to_id(new Echo()));
        assertThrows(ObjectNotActive.class, () -> user.id_to_servant("b".getBytes()));
        // A reference made by user does not belong to root.
        assertThrows(WrongAdapter.class, () -> root.reference_to_id(user.id_to_reference("a".getBytes())));
        assertArrayEquals("a".getBytes(), user.reference_to_id(user.id_to_reference("a".getBytes())));
        // Destroying the child removes it from root's children.
        user.destroy(true, true);
        assertEquals(0, root.the_children().length);
    }
}
