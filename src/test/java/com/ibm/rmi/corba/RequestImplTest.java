/*
 * Drives the Dynamic Invocation Interface from a client ORB against a hand-written servant on a
 * server ORB. It covers deferred multiple requests, user exceptions matched through the exception
 * list, oneway calls and NVList bounds. Both ORBs, the servant and its reference are created once
 * and shared by all tests.
 */
package com.ibm.rmi.corba;

import static com.ibm.rmi.iiop.RemoteInvocationTest.orb;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

class RequestImplTest
{
    static final String EX = "IDL:test/Oops:1.0";
    static ORB server, client;
    static Calc servant = new Calc();
    static org.omg.CORBA.Object target;

    static class Calc extends ObjectImpl implements InvokeHandler
    {
        /**
         * Operations other than "note" and "fail" wait on gate, at most 5 seconds each; once gate
         * completes, later calls pass at once.
         */
        final CompletableFuture gate = new CompletableFuture();
        /**
         * Counted down by a "note" request, which sends no reply.
         */
        final CountDownLatch oneway = new CountDownLatch(1);

        public String[] _ids()
        {
            return new String[] {"IDL:test/Calc:1.0"};
        }

        /**
         * Every operation reads the first long. "fail" replies with a user exception whose body is
         * the repository id and that long. Other operations read a second long and write the
         * results in reply order: return a+b, inout b*2, out a-b.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            int a = in.read_long();
            if (op.equals("note"))
            {
                oneway.countDown();
                return null;
            }
            if (op.equals("fail"))
            {
                OutputStream out = rh.createExceptionReply();
                out.write_string(EX);
                out.write_long(a);
                return out;
            }
            int b = in.read_long();
            gate.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            OutputStream out = rh.createReply();
            out.write_long(a + b);
            out.write_long(b * 2);
            out.write_long(a - b);
            return out;
        }
    }

    @BeforeAll
    static void setUp()
    {
        server = orb();
        client = orb();
        server.connect(servant);
        target = client.string_to_object(server.object_to_string(servant));
    }

    @AfterAll
    static void tearDown()
    {
        client.destroy();
        server.destroy();
    }

    Request request(String op, int a)
    {
        Request r = target._request(op);
        r.add_in_arg().insert_long(a);
        return r;
    }

    @Test
    void deferredRequestsCollectedWithGetNextResponse() throws Exception
    {
        Request[] reqs = new Request[3];
        for (int i = 0; i < reqs.length; i++)
        {
            reqs[i] = request("add", i);
            // Each request carries the in argument i, an inout of 10 and an out long, with a long
            // return type.
            reqs[i].add_inout_arg().insert_long(10);
            reqs[i].add_out_arg().type(client.get_primitive_tc(TCKind.tk_long));
            reqs[i].set_return_type(client.get_primitive_tc(TCKind.tk_long));
        }
        client.send_multiple_requests_deferred(reqs);
        // No reply can have arrived yet, because the servant waits on gate.
        assertFalse(client.poll_next_response());
        // Completes the gate after one second, which lets the three blocked replies go out.
        servant.gate.completeOnTimeout(null, 1, TimeUnit.SECONDS);
        int seen = 0;
        for (int n = 0; n < reqs.length; n++)
        {
            // Replies can come in any order. Each sets bit a in seen, so the three requests end at
            // 7 (bits 0, 1 and 2). Calling get_response on every request leaves them for
            // get_next_response, so polling stays true until the third reply is taken.
            Request r = client.get_next_response();
            for (Request q : reqs)
                q.get_response();
            assertEquals(n < 2, client.poll_next_response());
            assertNull(r.env().exception());
            int a = r.arguments().item(0).value().extract_long();
            seen |= 1 << a;
            assertEquals(a + 10, r.return_value().extract_long());
            assertEquals(20, r.arguments().item(1).value().extract_long());
            assertEquals(a - 10, r.arguments().item(2).value().extract_long());
        }
        assertEquals(7, seen);
    }

    @Test
    void userExceptionThroughExceptionList()
    {
        Request r = request("fail", 7);
        // With Oops listed, the reply comes back as UnknownUserException whose Any holds the
        // exception body: id, then the long.
        r.exceptions().add(client.create_exception_tc(EX, "Oops",
                new StructMember[] {new StructMember("code", client.get_primitive_tc(TCKind.tk_long), null)}));
        r.invoke();
        Any ex = ((UnknownUserException) r.env().exception()).except;
        InputStream in = ex.create_input_stream();
        assertEquals(EX, in.read_string());
        assertEquals(7, in.read_long());

        // Without a matching exception list, the same reply becomes UNKNOWN.
        r = request("fail", 8);
        r.invoke();
        assertInstanceOf(UNKNOWN.class, r.env().exception());
    }

    @Test
    void onewayRequest() throws Exception
    {
        Request r = request("note", 1);
        r.send_oneway();
        // send_oneway does not wait for a reply, so the latch is what shows the servant got the
        // request.
        assertTrue(servant.oneway.await(5, TimeUnit.SECONDS));
        assertNull(r.env().exception());
    }

    @Test
    void boundsOnLists() throws Exception
    {
        NVList nv = client.create_list(1);
        nv.add_item("a", ARG_IN.value);
        // Removing the only item leaves the list empty, so removing index 0 again raises Bounds.
        nv.remove(0);
        assertThrows(Bounds.class, () -> nv.remove(0));
    }
}
