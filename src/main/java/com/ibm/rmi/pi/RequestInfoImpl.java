/*
 * Carries one request through the portable interceptor points on the client or the server, and
 * serves IOR interceptors during establishComponents. The static client and server factories give
 * null when that side has no interceptors. start runs the starting point and counts the
 * interceptors it reaches. The ending points then run back over that count: receive on the client,
 * and sendException, createReply, createExceptionReply or done on the server. An exception thrown
 * by an interceptor replaces the outcome. The accessors read the slots, service contexts, DII
 * request, reply message and servant set along the way.
 */
package com.ibm.rmi.pi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.GIOPMessage;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableServer.Servant;

/**
 * One request at the client or server interception points. On the server it is also the response
 * handler the servant sees, so that send_reply and send_exception run as the reply is made.
 * As IORInfo it adds components to a POA's template profile.
 */
public class RequestInfoImpl extends org.omg.CORBA.LocalObject implements ClientRequestInfo, ServerRequestInfo, ResponseHandler, IORInfo
{
    /**
     * The OMG vendor minor code base, or-ed with each standard minor code below; for example, OMG
     * | 14 is the BAD_INV_ORDER raised by invalid.
     */
    private static final int OMG = 0x4f4d0000;
    private static final short SUCCESSFUL = 0, SYSTEM_EXCEPTION = 1, USER_EXCEPTION = 2;
    private static final CompletionStatus NO = CompletionStatus.COMPLETED_NO;
    /**
     * Holds the current thread's DII request between setDII and the next client call.
     */
    private static final ThreadLocal dii = new ThreadLocal();
    private final com.ibm.rmi.iiop.ORB orb;
    private final InterceptorManager manager;
    private final boolean client, responseExpected;
    private final List interceptors;
    private final String operation;
    private int requestId, count; // count: interceptors whose starting point has run
    /**
     * -1 until an ending point sets it; reply_status throws while it is negative.
     */
    private short replyStatus = -1;
    private Object exception, servant;
    private Any[] slots;
    /**
     * LinkedHashMaps keep the order in which contexts were added, and contexts(List) lists them in
     * that order.
     */
    private Map requestContexts = new LinkedHashMap(), replyContexts = new LinkedHashMap();
    private org.omg.CORBA.Object target;
    Profile profile;
    private ObjectKey key;
    private ResponseHandler reply;
    private org.omg.CORBA.Request request;
    private GIOPMessage replyMessage;
    private com.ibm.rmi.iiop.Connection connection;

    RequestInfoImpl(com.ibm.rmi.iiop.ORB orb, InterceptorManager manager, boolean client, String operation,
            boolean responseExpected)
    {
        this.orb = orb;
        this.manager = manager;
        this.client = client;
        this.operation = operation;
        this.responseExpected = responseExpected;
        interceptors = client ? manager.getClientRequestInterceptors() : manager.getServerRequestInterceptors();
        // The client works on a copy of the thread's PICurrent slots, so changes made here don't
        // reach the thread; the server starts with empty slots.
        slots = client && manager.getPICurrent() != null ? manager.getPICurrent().getSlots().clone() : new Any[manager.getSlotCount()];
    }

    /** A request's info (client: with the thread's slots; server: empty slots); null without interceptors. */
    private static RequestInfoImpl make(com.ibm.rmi.iiop.ORB orb, boolean client, String op, boolean responseExpected)
    {
        InterceptorManager m = (InterceptorManager) orb.getInterceptorManagerWithoutStateCheck();
        // Null signals that side has no interceptors, so callers skip every interception point.
        return (client ? m.getClientRequestInterceptors() : m.getServerRequestInterceptors()).isEmpty() ? null
                : new RequestInfoImpl(orb, m, client, op, responseExpected);
    }

    public static RequestInfoImpl client(com.ibm.rmi.iiop.ORB orb, org.omg.CORBA.Object target, Profile profile, String op,
            boolean responseExpected)
    {
        org.omg.CORBA.Request r = (org.omg.CORBA.Request) dii.get();
        // Cleared whether or not interceptors exist, so a DII request never carries over to a
        // later call on this thread.
        dii.remove();
        RequestInfoImpl ri = make(orb, true, op, responseExpected);
        if (ri != null)
        {
            ri.target = target;
            ri.profile = profile;
            ri.request = r;
        }
        return ri;
    }

    /** A DII request names itself before its _request: it answers arguments, exceptions, contexts and result. */
    public static void setDII(org.omg.CORBA.Request r)
    {
        dii.set(r);
    }

    public static RequestInfoImpl server(com.ibm.rmi.iiop.ORB orb, GIOPMessage g, ObjectKey key, ResponseHandler reply)
    {
        RequestInfoImpl ri = make(orb, false, g.operation, g.responseExpected);
        if (ri != null)
        {
            ri.requestContexts = g.contexts;
            ri.key = key;
            ri.reply = reply;
        }
        return ri;
    }

    /**
     * Points 0-3 are the client points and 4-8 the server points, in the order listed.
     */
    private void call(int point, Object i) throws ForwardRequest
    {
        switch (point)
        {
            case 0 -> ((ClientRequestInterceptor) i).send_request(this);
            case 1 -> ((ClientRequestInterceptor) i).receive_reply(this);
            case 2 -> ((ClientRequestInterceptor) i).receive_exception(this);
            case 3 -> ((ClientRequestInterceptor) i).receive_other(this);
            case 4 -> ((ServerRequestInterceptor) i).receive_request_service_contexts(this);
            case 5 -> ((ServerRequestInterceptor) i).receive_request(this);
            case 6 -> ((ServerRequestInterceptor) i).send_reply(this);
            case 7 -> ((ServerRequestInterceptor) i).send_exception(this);
            default -> ((ServerRequestInterceptor) i).send_other(this);
        }
    }

    private static SystemException system(Exception ex)
    {
        // A ForwardRequest is not followed here and becomes NO_IMPLEMENT.
        return ex instanceof SystemException s ? s
                : new org.omg.CORBA.NO_IMPLEMENT("ForwardRequest is not supported", OMG | 1, NO);
    }

    /**
     * The starting point (send_request, receive_request_service_contexts). A client request failing
     * there goes through receive_exception of the interceptors already called, then is thrown.
     */
    public void start(int id)
    {
        requestId = id;
        try
        {
            // count advances only after an interceptor returns. With three interceptors where the
            // second throws, count stays 1 and only the first gets an ending point.
            for (; count < interceptors.size(); count++)
                call(client ? 0 : 4, interceptors.get(count));
        }
        catch (SystemException | ForwardRequest ex)
        {
            // The server throws at once, keeping count so that a later sendException or done
            // reaches the interceptors already called. The client runs receive_exception and
            // throws from receive.
            if (!client)
                throw system(ex);
            receive(system(ex));
        }
    }

    /** The ending points, last interceptor first; returns the system exception that ends the request. */
    private SystemException end(short status, Object ex)
    {
        replyStatus = status;
        exception = ex;
        while (count > 0)
        {
            try
            {
                // The base point is 1 on the client or 6 on the server. Success adds 0, or 2 for a
                // client oneway; a system or user exception adds 1; any other status adds 2. So a
                // server user exception gives 7, send_exception, and a successful client oneway
                // gives 3, receive_other.
                call((client ? 1 : 6) + (replyStatus == SUCCESSFUL ? (responseExpected || !client ? 0 : 2) : replyStatus <= USER_EXCEPTION ? 1 : 2),
                        interceptors.get(--count));
            }
            catch (SystemException | ForwardRequest e)
            {
                // The interceptors still to run see this system exception instead of the earlier
                // outcome.
                replyStatus = SYSTEM_EXCEPTION;
                exception = system(e);
            }
        }
        // Null when the request ends normally or with a user exception.
        return replyStatus == SYSTEM_EXCEPTION ? (SystemException) exception : null;
    }

    /** Client ending point for a reply stream (null: oneway), ApplicationException or SystemException. */
    public void receive(Object outcome)
    {
        // Any outcome that is not an exception, including null for a oneway, counts as success;
        // end then routes a oneway to receive_other.
        raise(end(outcome instanceof SystemException ? SYSTEM_EXCEPTION
                : outcome instanceof ApplicationException ? USER_EXCEPTION : SUCCESSFUL, outcome));
    }

    private static void raise(SystemException ex)
    {
        if (ex != null)
            throw ex;
    }

    public void setReply(GIOPMessage m, com.ibm.rmi.iiop.Connection c)
    {
        // Kept so that result can read the body later with this connection's code sets.
        replyMessage = m;
        replyContexts = m.contexts;
        connection = c;
    }

    /** The service contexts this side sends (client: request, server: reply) after base. */
    public List contexts(List base)
    {
        // base is copied, not changed, and this side's contexts follow in insertion order.
        List l = base == null ? new ArrayList() : new ArrayList(base);
        (client ? requestContexts : replyContexts).forEach((id, data) -> l.add(new com.ibm.rmi.ServiceContext((Integer) id, (byte[]) data)));
        return l;
    }

    /** Server: receive_request once the servant is found; the thread's PICurrent gets a copy of the slots. */
    public void receiveRequest(Object servant)
    {
        this.servant = servant;
        try
        {
            // Only the interceptors reached at the starting point get receive_request.
            for (int i = 0; i < count; i++)
                call(5, interceptors.get(i));
        }
        catch (ForwardRequest ex)
        {
            throw system(ex);
        }
        if (manager.getPICurrent() != null)
            manager.getPICurrent().setSlots(slots.clone());
    }

    /** Server: send_exception; returns the exception to reply with. */
    public SystemException sendException(SystemException ex)
    {
        return end(SYSTEM_EXCEPTION, ex);
    }

    /** Server: the request is over (send_reply if no reply was made); the thread's slots start empty again. */
    public void done()
    {
        // Once a reply has run the ending points, count is 0, so this call then only clears the
        // slots.
        if (count > 0)
            end(SUCCESSFUL, null);
        if (manager.getPICurrent() != null)
            manager.getPICurrent().setSlots(null);
    }

    public OutputStream createReply()
    {
        // The reply is created only after send_reply completes; an interceptor's system exception
        // is thrown instead.
        raise(end(SUCCESSFUL, null));
        return reply.createReply();
    }

    public OutputStream createExceptionReply()
    {
        // end is given USER_EXCEPTION with no exception object, so received_exception reports
        // UNKNOWN.
        raise(end(USER_EXCEPTION, null));
        return reply.createExceptionReply();
    }

    private static RuntimeException invalid(String what)
    {
        return new BAD_INV_ORDER(what, OMG | 14, NO);
    }

    private static RuntimeException none(String what)
    {
        return new org.omg.CORBA.NO_RESOURCES(what, OMG | 1, NO);
    }

    public int request_id()
    {
        return requestId;
    }

    public String operation()
    {
        return operation;
    }

    private org.omg.CORBA.Request dii(String what)
    {
        if (request == null)
            throw none(what);
        return request;
    }

    private interface Item
    {
        Object get(int i) throws org.omg.CORBA.Bounds;
    }

    /** Fills r with the items of a DII list (NVList, ExceptionList, ContextList). */
    private static Object[] items(Object[] r, Item list)
    {
        // A Bounds from the list stops the filling, leaving the rest of r null.
        try
        {
            for (int i = 0; i < r.length; i++)
                r[i] = list.get(i);
        }
        catch (org.omg.CORBA.Bounds ex)
        {
        }
        return r;
    }

    public org.omg.Dynamic.Parameter[] arguments()
    {
        org.omg.CORBA.NVList l = dii("arguments").arguments();
        // NVList flags ARG_IN 1, ARG_OUT 2 and ARG_INOUT 3 become ParameterMode 0, 1 and 2 by
        // masking two bits and subtracting 1.
        return (org.omg.Dynamic.Parameter[]) items(new org.omg.Dynamic.Parameter[l.count()],
                i -> new org.omg.Dynamic.Parameter(l.item(i).value(), org.omg.CORBA.ParameterMode.from_int((l.item(i).flags() & 3) - 1)));
    }

    public org.omg.CORBA.TypeCode[] exceptions()
    {
        org.omg.CORBA.ExceptionList l = dii("exceptions").exceptions();
        return (org.omg.CORBA.TypeCode[]) items(new org.omg.CORBA.TypeCode[l.count()], l::item);
    }

    public String[] contexts()
    {
        org.omg.CORBA.ContextList l = dii("contexts").contexts();
        return (String[]) items(new String[l.count()], l::item);
    }

    public String[] operation_context()
    {
        throw none("operation_context");
    }

    /** DII: the result read from a fresh view of the reply. */
    public Any result()
    {
        // Without a successful reply message to read, result raises BAD_INV_ORDER; dii raises
        // NO_RESOURCES first when the request is not DII.
        if (dii("result") != null && (replyStatus != SUCCESSFUL || replyMessage == null))
            throw invalid("result");
        Any a = orb.create_any();
        // The TypeCode comes from the DII request's own result value.
        a.read_value(replyMessage.body(orb, connection.getCharCodeSet(), connection.getWCharCodeSet()), request.result().value().type());
        return a;
    }

    public boolean response_expected()
    {
        return responseExpected;
    }

    public short sync_scope()
    {
        // Only the oneway/twoway split is tracked: a twoway reports SYNC_WITH_TARGET and a oneway
        // reports SYNC_WITH_TRANSPORT.
        return responseExpected ? org.omg.Messaging.SYNC_WITH_TARGET.value : org.omg.Messaging.SYNC_WITH_TRANSPORT.value;
    }

    public short reply_status()
    {
        if (replyStatus < 0)
            throw invalid("reply_status");
        return replyStatus;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        throw invalid("forward_reference");
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        // Client and server slots share CurrentImpl's range check and its lazily created empty
        // Any.
        return CurrentImpl.get(slots, id, orb);
    }

    public void set_slot(int id, Any data) throws InvalidSlot
    {
        get_slot(id);
        slots[id] = data;
    }

    private static ServiceContext context(Map m, int id)
    {
        // Keys are boxed context ids; a missing id raises BAD_PARAM minor 26.
        byte[] b = (byte[]) m.get(Integer.valueOf(id));
        if (b == null)
            throw new BAD_PARAM("no service context " + id, OMG | 26, NO);
        return new ServiceContext(id, b);
    }

    private static void add(Map m, ServiceContext sc, boolean replace)
    {
        // An existing id is overwritten only when replace is true; otherwise BAD_INV_ORDER minor
        // 15 is raised.
        if (m.containsKey(Integer.valueOf(sc.context_id)) && !replace)
            throw new BAD_INV_ORDER("service context " + sc.context_id + " exists", OMG | 15, NO);
        m.put(Integer.valueOf(sc.context_id), sc.context_data);
    }

    public ServiceContext get_request_service_context(int id)
    {
        return context(requestContexts, id);
    }

    public ServiceContext get_reply_service_context(int id)
    {
        return context(replyContexts, id);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace)
    {
        add(requestContexts, sc, replace);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace)
    {
        add(replyContexts, sc, replace);
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    public org.omg.CORBA.Object effective_target()
    {
        return target;
    }

    public TaggedProfile effective_profile()
    {
        OutputStream out = orb.create_output_stream();
        profile.write(out);
        // The profile is written to a stream and read back, giving a TaggedProfile in its encoded
        // form.
        return TaggedProfileHelper.read(out.create_input_stream());
    }

    /** The exception as an Any; a user exception (its TypeCode unknown here) as UNKNOWN minor 1. */
    public Any received_exception()
    {
        if (replyStatus != SYSTEM_EXCEPTION && replyStatus != USER_EXCEPTION)
            throw invalid("no exception");
        // Only system exceptions are held as values here; a user exception is reported as UNKNOWN
        // minor 1, completed yes.
        SystemException ex = exception instanceof SystemException e ? e
                : new org.omg.CORBA.UNKNOWN("user exception", OMG | 1, CompletionStatus.COMPLETED_YES);
        String id = GIOPMessage.repositoryId(ex);
        Any any = orb.create_any();
        OutputStream out = any.create_output_stream();
        // The members are written in the order of the exception TypeCode built next: id, minor,
        // completed. The enum labels follow the CompletionStatus values 0, 1 and 2.
        out.write_string(id);
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
        any.read_value(out.create_input_stream(), orb.create_exception_tc(id, ex.getClass().getSimpleName(), new org.omg.CORBA.StructMember[] {
            new org.omg.CORBA.StructMember("minor", orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong), null),
            new org.omg.CORBA.StructMember("completed", orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                    new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" }), null) }));
        return any;
    }

    public String received_exception_id()
    {
        // For a user exception the id comes from the reply's ApplicationException.
        if (exception instanceof ApplicationException a)
            return a.getId();
        if (!(exception instanceof SystemException s))
            throw invalid("no exception");
        return GIOPMessage.repositoryId(s);
    }

    public TaggedComponent get_effective_component(int id)
    {
        // Returns the first matching component; when there is none, BAD_PARAM comes from below.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        List l = new ArrayList();
        for (Object c : profile.getComponents())
            if (((TaggedComponent) c).tag == id)
                l.add(c);
        if (l.isEmpty())
            throw new BAD_PARAM("no component " + id, OMG | 28, NO);
        return (TaggedComponent[]) l.toArray(new TaggedComponent[0]);
    }

    public org.omg.CORBA.Policy get_request_policy(int type)
    {
        throw new org.omg.CORBA.INV_POLICY("policy " + type, OMG | 1, NO);
    }

    public org.omg.CORBA.Policy get_server_policy(int type)
    {
        return get_request_policy(type);
    }

    public Any sending_exception()
    {
        return received_exception();
    }

    /** The POA servant; null for other servants; BAD_INV_ORDER before receive_request. */
    private Servant servant()
    {
        if (servant == null)
            throw invalid("no target yet");
        return servant instanceof Servant s ? s : null;
    }

    public byte[] object_id()
    {
        // A POA servant gives its own object id. Otherwise a local-format key yields its object
        // id, and any other key is returned whole.
        return servant() != null ? servant()._object_id() : key.isLocalFormat() ? key.getObjectId() : key.getBytes();
    }

    public byte[] adapter_id()
    {
        return servant() != null ? servant()._poa().id() : new byte[0];
    }

    public String[] adapter_name()
    {
        List l = new ArrayList();
        // Walks from the servant's POA to the root, inserting at the front, so the root name comes
        // first; a non-POA servant gives an empty array.
        for (org.omg.PortableServer.POA p = servant() != null ? servant()._poa() : null; p != null; p = p.the_parent())
            l.add(0, p.the_name());
        return (String[]) l.toArray(new String[0]);
    }

    public String server_id()
    {
        // A negative server id means none and gives the empty string.
        return orb.getServerId() < 0 ? "" : String.valueOf(orb.getServerId());
    }

    public String orb_id()
    {
        return orb.getORBId() == null ? "" : orb.getORBId();
    }

    public String target_most_derived_interface()
    {
        // Called only for its check, which raises BAD_INV_ORDER before receive_request.
        servant();
        return com.ibm.CORBA.iiop.ServerDelegate.ids(servant)[0];
    }

    public boolean target_is_a(String id)
    {
        servant();
        return com.ibm.CORBA.iiop.ServerDelegate.isA(servant, id);
    }

    public org.omg.CORBA.Policy get_effective_policy(int type)
    {
        return get_request_policy(type);
    }

    public void add_ior_component(TaggedComponent c)
    {
        profile.getComponents().add(c);
    }

    public void add_ior_component_to_profile(TaggedComponent c, int id)
    {
        // Only the IIOP profile is built here, so any other profile tag raises BAD_PARAM minor 29.
        if (id != Profile.TAG_INTERNET_IOP)
            throw new BAD_PARAM("profile " + id, OMG | 29, NO);
        add_ior_component(c);
    }

    public int manager_id()
    {
        // The IORInfo accessors from here to current_factory each raise BAD_INV_ORDER.
        throw invalid("manager_id");
    }

    public short state()
    {
        throw invalid("state");
    }

    public ObjectReferenceTemplate adapter_template()
    {
        throw invalid("adapter_template");
    }

    public ObjectReferenceFactory current_factory()
    {
        throw invalid("current_factory");
    }

    public void current_factory(ObjectReferenceFactory f)
    {
        throw invalid("current_factory");
    }
}
