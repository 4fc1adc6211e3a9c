/*
 * Exports and serves local objects for one subcontract id. createObjref builds an object key and
 * IOR for an object and installs a client delegate on its stub. dispatch finds the servant for an
 * incoming key and runs the operation, and destroyObjref removes the object again. Id 0 keeps its
 * objects in a concurrent map keyed by ObjectKey. Id 1 keeps nothing: on each request it asks the
 * ORB's ObjectResolver, passing the key's object id as the UserKey.
 */
package com.ibm.CORBA.iiop;

import java.util.Map;

import com.ibm.rmi.iiop.ClientDelegate;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Server subcontract 0 (connect) and 1 (register with a UserKey).
 */
public class ServerDelegate implements ServerSubcontract
{
    protected final ORB orb;
    protected final int id;
    private final int serverInstanceId;
    /**
     * Filled only when id is 0; lookups compare keys by content through ObjectKey.equals.
     */
    private final Map objects = new java.util.concurrent.ConcurrentHashMap();
    /**
     * Numbers objects exported without a UserKey, so each one gets a distinct 8-byte id.
     */
    private final java.util.concurrent.atomic.AtomicLong objectIds = new java.util.concurrent.atomic.AtomicLong();

    public ServerDelegate(ORB orb, int id)
    {
        this.orb = orb;
        this.id = id;
        // keys of registered objects hold only the UserKey, so they stay valid across server runs
        serverInstanceId = id == 1 ? 0 : (int) System.nanoTime();
    }

    private static ObjectImpl stub(org.omg.CORBA.Object obj)
    {
        // A DynamicStub is unwrapped; any other object must itself be an ObjectImpl.
        return obj instanceof DynamicStub ? ((DynamicStub) obj).getStub() : (ObjectImpl) obj;
    }

    /**
     * Makes the key and IOR of obj, keeps it (id 0) and gives it a client delegate. A null
     * profile (internalConnect with client callbacks) gives an IOR without address.
     */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) throws Exception
    {
        ObjectImpl stub = stub(obj);
        try
        {
            // An object that already has a ClientDelegate is already exported, so its key and IOR
            // stay unchanged. The BAD_OPERATION that ObjectImpl throws when no delegate is set
            // means the object is new.
            if (stub._get_delegate() instanceof ClientDelegate)
                return;
        }
        catch (org.omg.CORBA.BAD_OPERATION ex)
        {
        }
        // Without a UserKey the counter value is used as a big-endian long; the third such object
        // gets the bytes 00 00 00 00 00 00 00 03.
        byte[] oid = key != null ? key.getBytes() : java.nio.ByteBuffer.allocate(8).putLong(objectIds.incrementAndGet()).array();
        ObjectKey k = ObjectKey.create(id, serverInstanceId, oid);
        // Id 1 falls back to the transport's server profile. Id 0 gets an address-less profile
        // with an empty host, port 0 and the ORB's highest GIOP minor.
        if (profile == null)
            profile = id == 1 ? orb.getTransport().getServerIIOPProfile()
                    : new Profile("", 0, (byte) 1, orb.getMaxGIOPMinor(), new byte[0], null);
        String[] ids = stub._ids();
        // The IOR's type id is the stub's first repository id, or an empty string when it has
        // none; withObjectKey keeps the profile's address and components.
        IOR ior = new com.ibm.rmi.IOR(ids.length > 0 ? ids[0] : "", profile.withObjectKey(k.getBytes()));
        // Only id 0 keeps a strong reference here; id 1 finds its objects through the resolver at
        // dispatch time.
        if (id == 0)
            objects.put(k, obj);
        stub._set_delegate(new ClientDelegate(orb, ior));
    }

    public org.omg.CORBA.portable.OutputStream dispatch(ObjectKey key, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler)
    {
        Object servant;
        if (id == 1)
        {
            ObjectResolver r = orb.getObjectResolver();
            // Id 1 cannot serve any request until the application has supplied a resolver.
            if (r == null)
                throw new org.omg.CORBA.OBJ_ADAPTER("no ObjectResolver", 1229127213, CompletionStatus.COMPLETED_NO);
            servant = r.resolve(new com.ibm.rmi.corba.UserKeyImpl(key.getObjectId()));
        }
        else
            servant = objects.get(key);
        // Also covers a resolver that returns null for the key.
        if (servant == null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("no object for key " + key, 1229127206, CompletionStatus.COMPLETED_NO);
        return invoke(servant, operation, in, handler);
    }

    /**
     * Invokes an operation on a servant: _is_a, _non_existent and _interface from its ids,
     * the rest through its InvokeHandler.
     */
    public static org.omg.CORBA.portable.OutputStream invoke(Object servant, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler)
    {
        // Interceptors see the servant before any operation, including the built-in ones, is
        // carried out.
        if (handler instanceof com.ibm.rmi.pi.RequestInfoImpl)
            ((com.ibm.rmi.pi.RequestInfoImpl) handler).receiveRequest(servant);
        boolean isA = operation.equals("_is_a");
        if (isA || operation.equals("_non_existent"))
        {
            // _non_existent always answers false, because a servant was found; only _is_a reads
            // its argument.
            boolean result = isA && isA(servant, in.read_string());
            org.omg.CORBA.portable.OutputStream out = handler.createReply();
            out.write_boolean(result);
            return out;
        }
        if (operation.equals("_interface"))
            throw new org.omg.CORBA.NO_IMPLEMENT("_interface", 1229127210, CompletionStatus.COMPLETED_NO);
        // Every other operation needs the servant to implement InvokeHandler, which reads the
        // arguments and builds the reply.
        return ((org.omg.CORBA.portable.InvokeHandler) servant)._invoke(operation, in, handler);
    }

    /** The repository ids of a POA or ObjectImpl servant. */
    public static String[] ids(Object servant)
    {
        // A POA Servant is asked for its interfaces with a null POA and object id; any other
        // servant must be an ObjectImpl.
        return servant instanceof org.omg.PortableServer.Servant s ? s._all_interfaces(null, null) : ((ObjectImpl) servant)._ids();
    }

    public static boolean isA(Object servant, String id)
    {
        // Every servant counts as a CORBA Object, so that id matches without checking the
        // servant's own ids.
        return id.equals("IDL:omg.org/CORBA/Object:1.0") || java.util.Arrays.asList(ids(servant)).contains(id);
    }

    public void destroyObjref(org.omg.CORBA.Object obj) throws Exception
    {
        ObjectImpl stub = stub(obj);
        // The key comes from the IOR of the stub's current delegate; for id 1 the map holds
        // nothing, so only the delegate changes.
        objects.remove(((ClientSubcontract) stub._get_delegate()).marshal().getProfile().getObjectKeyObject());
        stub._set_delegate(orb.getDisconnectedDelegate());
    }
}
