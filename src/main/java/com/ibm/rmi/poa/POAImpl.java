/*
 * Implements a tree of portable object adapters whose object keys hold the encoded path of POA
 * names followed by the object id. The root is registered as subcontract 2, so incoming requests
 * reach dispatch, which walks the path with find_POA and lets the target POA pick a servant from
 * its active object map, its default servant or its servant manager, as its policies allow. Each
 * request passes through the shared Manager gate and runs with POACurrent's thread-local context
 * set, which the servant-delegate methods read back. A new Manager starts in HOLDING, so requests
 * wait until activate is called. The root's server id and template profile are used by every
 * reference it creates.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A POA. The root POA is also the servants' delegate and the server subcontract (id 2) whose
 * object keys carry the POA path and the object id.
 */
public class POAImpl extends LocalObject implements POA, org.omg.PortableServer.portable.Delegate, ServerSubcontract
{
    /**
     * Base for the minor codes of the system exceptions thrown here; each throw ORs in a small
     * number, as in OMG | 2.
     */
    private static final int OMG = 0x4f4d0000;
    private static final CompletionStatus NO = CompletionStatus.COMPLETED_NO;

    private final com.ibm.rmi.iiop.ORB orb;
    private final POAImpl parent;
    private final POAImpl root;
    private final String name;
    private final Manager manager;
    // policy values indexed by policy type - 16: thread, lifespan, uniqueness, assignment, implicit, retention, processing
    private final int[] pol;
    // encoded POA path, the prefix of the object ids in keys
    private final byte[] id;
    /**
     * Child POAs by name; guarded by this POA's lock, which destroy also takes on the parent.
     */
    private final Map children = new HashMap();
    /**
     * Active object map from the ISO-8859-1 string of an object id to its servant; a string key is
     * used because byte arrays compare by identity, not content.
     */
    private final Map aom = new HashMap();
    /**
     * Servant to object id by identity, filled only under UNIQUE_ID (pol[2] == 0), so
     * servant_to_id finds nothing here under MULTIPLE_ID.
     */
    private final Map servants = new IdentityHashMap();
    private AdapterActivator activator;
    private ServantManager servantManager;
    private Servant defaultServant;
    /**
     * Counter behind system-assigned ids, advanced only inside the synchronized newId.
     */
    private long nextId;
    // root only
    private int serverId;
    /**
     * Profile with interceptor components, built on first use by ref if initializeTemplateProfile
     * has not run.
     */
    private Profile template;

    /**
     * Builds the POA's key prefix: a name count, then each name from just below the root down to
     * this POA. The root writes a count of 0 and no names, giving two zero bytes; a child "a" of
     * the root gives 00 01, then 00 01 'a', five bytes.
     */
    private POAImpl(com.ibm.rmi.iiop.ORB orb, POAImpl parent, String name, Manager manager, int[] pol)
    {
        this.orb = orb;
        this.parent = parent;
        this.root = parent == null ? this : parent.root;
        this.name = name;
        // A null manager gives the POA its own new Manager, which starts in HOLDING.
        this.manager = manager == null ? new Manager() : manager;
        this.pol = pol;
        // Registering with the manager lets Manager.deactivate etherealize this POA's objects.
        this.manager.poas.add(this);
        LinkedList names = new LinkedList();
        // The loop stops at the root, so "RootPOA" never appears in the prefix.
        for (POAImpl p = this; p.parent != null; p = p.parent)
            names.addFirst(p.name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try
        {
            d.writeShort(names.size());
            for (Object n : names)
                d.writeUTF((String) n);
        }
        catch (java.io.IOException e)
        {
        }
        id = b.toByteArray();
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) throws Exception
    {
        // Root policies: TRANSIENT, UNIQUE_ID, SYSTEM_ID, IMPLICIT_ACTIVATION, RETAIN and active
        // object map only, in the pol order of thread, lifespan, uniqueness, assignment, implicit,
        // retention, processing.
        POAImpl root = new POAImpl(orb, null, "RootPOA", null, new int[] {0, 0, 0, 1, 0, 0, 0});
        // A random instance id goes into every key; dispatch rejects keys for TRANSIENT POAs that
        // carry another value.
        root.serverId = java.util.concurrent.ThreadLocalRandom.current().nextInt();
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).register(2, root);
        return root;
    }

    public void initializeTemplateProfile()
    {
        // Lets interceptors add tagged components to the transport's server profile; ref replaces
        // only the object key of this template.
        template = ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManagerWithoutStateCheck())
                .establishComponents(orb.getTransport().getServerIIOPProfile());
    }

    /**
     * ORB shutdown: deactivates the managers of this POA and its descendants, etherealizing objects.
     */
    public void shutdown(boolean wait)
    {
        // A manager shared by several POAs may already be inactive, so AdapterInactive is ignored
        // and the children are still shut down.
        try
        {
            manager.deactivate(true, wait);
        }
        catch (AdapterInactive e)
        {
        }
        for (POA c : the_children())
            ((POAImpl) c).shutdown(wait);
    }

    private boolean retain()
    {
        // RETAIN is value 0 of the retention policy, stored at index 5.
        return pol[5] == 0;
    }

    private static String str(byte[] oid)
    {
        // ISO-8859-1 maps each byte to one char and back, so etherealizeAll can recover the exact
        // id bytes from a map key.
        return new String(oid, StandardCharsets.ISO_8859_1);
    }

    private synchronized Servant active(byte[] oid)
    {
        return (Servant) aom.get(str(oid));
    }

    private synchronized byte[] newId()
    {
        // Eight big-endian bytes of the counter: the first id is eight zero bytes, the next ends
        // in 01.
        return java.nio.ByteBuffer.allocate(8).putLong(nextId++).array();
    }

    private org.omg.CORBA.Object ref(byte[] oid, String typeId)
    {
        if (root.template == null)
            root.initializeTemplateProfile();
        // The object id in the key is this POA's prefix followed by oid; for the root and an
        // 8-byte system id it is 10 bytes.
        byte[] key = Arrays.copyOf(id, id.length + oid.length);
        System.arraycopy(oid, 0, key, id.length, oid.length);
        key = ObjectKey.create(2, root.serverId, key).getBytes();
        return orb.IORToObject(new com.ibm.rmi.IOR(typeId, root.template.withObjectKey(key)));
    }

    // ServerSubcontract

    public OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler handler)
    {
        // Called on the root. The key's object id is read as a name count and that many names,
        // each resolved with activation allowed so an adapter activator may create missing POAs;
        // whatever bytes remain are the object id.
        POAImpl poa = this;
        byte[] oid;
        try
        {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(key.getObjectId()));
            for (int n = d.readUnsignedShort(); n > 0; n--)
                poa = (POAImpl) poa.find_POA(d.readUTF(), true);
            oid = d.readAllBytes();
        }
        catch (Exception e)
        {
            // Truncated key data or an unknown POA name both end up here.
            throw new OBJECT_NOT_EXIST("no POA for " + key, OMG | 2, NO);
        }
        // Only TRANSIENT POAs (lifespan 0) need the key to come from this root instance; keys for
        // PERSISTENT POAs pass whatever instance id they carry.
        if (poa.pol[1] == 0 && key.getServerInstanceId() != serverId)
            throw new OBJECT_NOT_EXIST("transient key of another server", OMG | 2, NO);
        return poa.invoke(oid, operation, in, handler);
    }

    private OutputStream invoke(byte[] oid, String operation, InputStream in, ResponseHandler handler)
    {
        // enter sits before the try, so exit runs only for calls that were counted; a rejected or
        // interrupted enter leaves the count unchanged.
        manager.enter();
        Servant s = null;
        CookieHolder cookie = null;
        Object[] prev = null;
        try
        {
            // The active object map is consulted first under every processing policy; the default
            // servant or servant manager is used only on a miss.
            s = active(oid);
            if (s == null && pol[6] == 1)
            {
                s = defaultServant;
                if (s == null)
                    throw new OBJ_ADAPTER("no default servant", OMG | 3, NO);
            }
            else if (s == null && pol[6] == 2)
            {
                if (servantManager == null)
                    throw new OBJ_ADAPTER("no servant manager", OMG | 4, NO);
                try
                {
                    // set_servant_manager ensures an activator under RETAIN and a locator under
                    // NON_RETAIN, so these casts hold.
                    if (retain())
                    {
                        s = ((ServantActivator) servantManager).incarnate(oid, this);
                        // Incarnated servants are kept in the map; under UNIQUE_ID a servant
                        // already serving another id is refused.
                        if (s != null && !put(oid, s))
                            throw new OBJ_ADAPTER("servant already active", OMG | 2, NO);
                    }
                    else
                    {
                        cookie = new CookieHolder();
                        s = ((ServantLocator) servantManager).preinvoke(oid, this, operation, cookie);
                    }
                }
                catch (ForwardRequest e)
                {
                    throw new OBJ_ADAPTER("ForwardRequest not supported", OMG | 5, NO);
                }
                if (s == null)
                    throw new OBJ_ADAPTER("servant manager returned no servant", OMG | 2, NO);
            }
            else if (s == null)
                throw new OBJECT_NOT_EXIST("object not active", OMG | 1, NO);
            // The servant's delegate becomes the root so this_object, poa and object_id route to
            // the methods below.
            s._set_delegate(root);
            // The previous context is kept and restored in finally, so a nested request on the
            // same thread sees its caller's context again afterwards.
            prev = POACurrent.set(new Object[] {this, oid, s});
            return ServerDelegate.invoke(s, operation, in, handler);
        }
        finally
        {
            // cookie is set only on the locator path, so postinvoke pairs only with a preinvoke
            // that yielded a servant.
            if (cookie != null && s != null)
                ((ServantLocator) servantManager).postinvoke(oid, this, operation, cookie.value, s);
            POACurrent.set(prev);
            manager.exit();
        }
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) throws Exception
    {
        throw new NO_IMPLEMENT("createObjref", OMG | 1, NO);
    }

    public void destroyObjref(org.omg.CORBA.Object obj) throws Exception
    {
        throw new NO_IMPLEMENT("destroyObjref", OMG | 1, NO);
    }

    // POA

    public POA create_POA(String name, POAManager manager, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy
    {
        // Defaults differ from the root only in NO_IMPLICIT_ACTIVATION at index 4.
        int[] p = {0, 0, 0, 1, 1, 0, 0};
        for (short i = 0; i < policies.length; i++)
        {
            // Only policies made by the create_*_policy methods are accepted; the exception
            // carries the offending index.
            if (!(policies[i] instanceof Pol q))
                throw new InvalidPolicy(i);
            // Types 16 to 22 map to indexes 0 to 6; a repeated type keeps the later value.
            p[q.type - 16] = q.v;
        }
        // default servant needs MULTIPLE_ID, implicit activation SYSTEM_ID and RETAIN, NON_RETAIN a manager or default servant
        int bad = p[6] == 1 && p[2] == 0 ? 22 : p[4] == 0 && (p[3] == 0 || p[5] == 1) ? 20 : p[5] == 1 && p[6] == 0 ? 21 : 0;
        // Each conflict needs a value differing from the defaults, so the policy of type bad is
        // always in the list and the search below stops on it.
        if (bad != 0)
        {
            short i = 0;
            while (((Pol) policies[i]).type != bad)
                i++;
            throw new InvalidPolicy(i);
        }
        // Checking and inserting under one lock keeps two threads from creating the same name.
        synchronized (this)
        {
            if (children.containsKey(name))
                throw new AdapterAlreadyExists();
            POAImpl c = new POAImpl(orb, this, name, (Manager) manager, p);
            children.put(name, c);
            return c;
        }
    }

    public POA find_POA(String name, boolean activate) throws AdapterNonExistent
    {
        POA c;
        synchronized (this)
        {
            c = (POA) children.get(name);
        }
        // The activator runs outside the lock; if it reports success the lookup is retried once
        // with activation off, so a false report ends in AdapterNonExistent.
        if (c == null && activate && activator != null && activator.unknown_adapter(this, name))
            return find_POA(name, false);
        if (c == null)
            throw new AdapterNonExistent();
        return c;
    }

    public void destroy(boolean etherealize, boolean wait)
    {
        // Children go first, depth first, each removing itself from this POA's map.
        for (POA c : the_children())
            c.destroy(etherealize, wait);
        if (parent != null)
            synchronized (parent)
            {
                parent.children.remove(name);
            }
        // Once off the manager's list, this POA is skipped when that manager is deactivated.
        manager.poas.remove(this);
        if (etherealize)
            etherealizeAll();
    }

    private void etherealizeAll()
    {
        // Only an activator has objects to etherealize; one entry is picked under the lock and
        // deactivated outside it, and each deactivation shrinks the map, so the loop ends when the
        // map is empty.
        while (servantManager instanceof ServantActivator)
        {
            byte[] oid;
            synchronized (this)
            {
                if (aom.isEmpty())
                    return;
                oid = ((String) aom.keySet().iterator().next()).getBytes(StandardCharsets.ISO_8859_1);
            }
            deactivate(oid, true);
        }
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue value)
    {
        // The type codes 16 to 22 given to init here are what create_POA subtracts 16 from.
        return (ThreadPolicy) new ThreadPol().init(16, value.value());
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value)
    {
        return (LifespanPolicy) new LifespanPol().init(17, value.value());
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value)
    {
        return (IdUniquenessPolicy) new UniquenessPol().init(18, value.value());
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value)
    {
        return (IdAssignmentPolicy) new AssignmentPol().init(19, value.value());
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value)
    {
        return (ImplicitActivationPolicy) new ImplicitPol().init(20, value.value());
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value)
    {
        return (ServantRetentionPolicy) new RetentionPol().init(21, value.value());
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value)
    {
        return (RequestProcessingPolicy) new ProcessingPol().init(22, value.value());
    }

    public String the_name()
    {
        return name;
    }

    public POA the_parent()
    {
        return parent;
    }

    public synchronized POA[] the_children()
    {
        return (POA[]) children.values().toArray(new POA[0]);
    }

    public POAManager the_POAManager()
    {
        return manager;
    }

    public AdapterActivator the_activator()
    {
        return activator;
    }

    public void the_activator(AdapterActivator activator)
    {
        this.activator = activator;
    }

    public ServantManager get_servant_manager() throws WrongPolicy
    {
        // Only USE_SERVANT_MANAGER (processing value 2) has a servant manager.
        if (pol[6] != 2)
            throw new WrongPolicy();
        return servantManager;
    }

    public void set_servant_manager(ServantManager manager) throws WrongPolicy
    {
        if (pol[6] != 2)
            throw new WrongPolicy();
        // RETAIN needs a ServantActivator and NON_RETAIN a ServantLocator, matching the casts in
        // invoke.
        if (retain() ? !(manager instanceof ServantActivator) : !(manager instanceof ServantLocator))
            throw new OBJ_ADAPTER("wrong servant manager type", OMG | 4, NO);
        servantManager = manager;
    }

    public Servant get_servant() throws NoServant, WrongPolicy
    {
        if (pol[6] != 1)
            throw new WrongPolicy();
        if (defaultServant == null)
            throw new NoServant();
        return defaultServant;
    }

    public void set_servant(Servant servant) throws WrongPolicy
    {
        // Only USE_DEFAULT_SERVANT (processing value 1) has a default servant.
        if (pol[6] != 1)
            throw new WrongPolicy();
        servant._set_delegate(root);
        defaultServant = servant;
    }

    // enters the servant in the active object map; false if UNIQUE_ID and the servant is active
    private synchronized boolean put(byte[] oid, Servant servant)
    {
        // The map entry for oid is overwritten if present; callers check for an existing entry or
        // use a fresh id.
        if (pol[2] == 0 && servants.containsKey(servant))
            return false;
        aom.put(str(oid), servant);
        if (pol[2] == 0)
            servants.put(servant, oid);
        servant._set_delegate(root);
        return true;
    }

    public byte[] activate_object(Servant servant) throws ServantAlreadyActive, WrongPolicy
    {
        // Needs RETAIN and SYSTEM_ID; USER_ID is assignment value 0.
        if (!retain() || pol[3] == 0)
            throw new WrongPolicy();
        byte[] oid = newId();
        if (!put(oid, servant))
            throw new ServantAlreadyActive();
        return oid;
    }

    /**
     * The whole method holds the lock, so no other thread can add the id between the check and
     * put.
     */
    public synchronized void activate_object_with_id(byte[] oid, Servant servant)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy
    {
        if (!retain())
            throw new WrongPolicy();
        if (aom.containsKey(str(oid)))
            throw new ObjectAlreadyActive();
        // The stored id is a copy, so the caller changing its array later cannot alter the
        // servant-to-id map.
        if (!put(oid.clone(), servant))
            throw new ServantAlreadyActive();
    }

    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        if (!retain())
            throw new WrongPolicy();
        if (!deactivate(oid, false))
            throw new ObjectNotActive();
    }

    /**
     * cleanup tells the activator whether the POA itself is going away; more is true when the
     * servant still serves other ids, as when a MULTIPLE_ID servant under ids A and B loses A. The
     * etherealize callback runs without the POA lock.
     */
    private boolean deactivate(byte[] oid, boolean cleanup)
    {
        Servant s;
        boolean more;
        synchronized (this)
        {
            s = (Servant) aom.remove(str(oid));
            if (s == null)
                return false;
            servants.remove(s);
            more = aom.containsValue(s);
        }
        if (servantManager instanceof ServantActivator a)
            a.etherealize(oid, this, s, cleanup, more);
        return true;
    }

    public org.omg.CORBA.Object create_reference(String typeId) throws WrongPolicy
    {
        // Only system ids can be made here; no servant is activated.
        if (pol[3] == 0)
            throw new WrongPolicy();
        return ref(newId(), typeId);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String typeId)
    {
        // No policy check and no activation; any oid is accepted.
        return ref(oid, typeId);
    }

    public byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy
    {
        // Allowed with RETAIN plus UNIQUE_ID or IMPLICIT_ACTIVATION, or with USE_DEFAULT_SERVANT.
        if (!(retain() && (pol[2] == 0 || pol[4] == 0)) && pol[6] != 1)
            throw new WrongPolicy();
        if (retain())
        {
            synchronized (this)
            {
                byte[] oid = (byte[]) servants.get(servant);
                if (oid != null)
                    return oid.clone();
            }
            // Implicit activation under a new id; under MULTIPLE_ID the servant map stays empty,
            // so each call activates the servant again under another id.
            if (pol[4] == 0)
            {
                byte[] oid = newId();
                put(oid, servant);
                return oid;
            }
        }
        // Last resort: the servant is serving a request on this POA on this thread, so that
        // request's id is returned.
        Object[] c = POACurrent.context();
        if (c != null && c[0] == this && c[2] == servant)
            return ((byte[]) c[1]).clone();
        throw new ServantNotActive();
    }

    public org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy
    {
        byte[] oid = servant_to_id(servant);
        // The first entry of _all_interfaces gives the reference's type id.
        return ref(oid, servant._all_interfaces(this, oid)[0]);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference) throws ObjectNotActive, WrongPolicy, WrongAdapter
    {
        return id_to_servant(reference_to_id(reference));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter
    {
        ObjectKey k = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        // Keys must be in local format, made by subcontract 2 and carry this root's instance id;
        // otherwise WrongAdapter.
        if (!k.isLocalFormat() || k.getSubcontractId() != 2 || k.getServerInstanceId() != root.serverId)
            throw new WrongAdapter();
        byte[] b = k.getObjectId();
        // The object id must start with this POA's prefix; the rest is the id within this POA.
        if (!Arrays.equals(id, Arrays.copyOf(b, id.length)))
            throw new WrongAdapter();
        return Arrays.copyOfRange(b, id.length, b.length);
    }

    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        // Without RETAIN only a default servant can answer.
        if (!retain() && pol[6] != 1)
            throw new WrongPolicy();
        Servant s = active(oid);
        if (s == null && pol[6] == 1)
            s = defaultServant;
        if (s == null)
            throw new ObjectNotActive();
        return s;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy
    {
        if (!retain())
            throw new WrongPolicy();
        Servant s = active(oid);
        if (s == null)
            throw new ObjectNotActive();
        return ref(oid, s._all_interfaces(this, oid)[0]);
    }

    public byte[] id()
    {
        return id.clone();
    }

    // servant delegate (root POA)

    private static Object[] context(Servant servant)
    {
        // Valid only while this thread serves a request with exactly this servant; otherwise
        // OBJ_ADAPTER.
        Object[] c = POACurrent.context();
        if (c == null || c[2] != servant)
            throw new OBJ_ADAPTER("servant not in a request", OMG | 5, NO);
        return c;
    }

    public org.omg.CORBA.ORB orb(Servant servant)
    {
        return orb;
    }

    public org.omg.CORBA.Object this_object(Servant servant)
    {
        Object[] c = POACurrent.context();
        // Inside one of the servant's own requests the request's POA is used, else the servant's
        // default POA.
        POA poa = c != null && c[2] == servant ? (POA) c[0] : servant._default_POA();
        try
        {
            return poa.servant_to_reference(servant);
        }
        catch (UserException e)
        {
            // WrongPolicy or ServantNotActive from the lookup surface as a system exception.
            throw new OBJ_ADAPTER(e.toString(), OMG | 5, NO);
        }
    }

    public POA poa(Servant servant)
    {
        return (POA) context(servant)[0];
    }

    public byte[] object_id(Servant servant)
    {
        return ((byte[]) context(servant)[1]).clone();
    }

    public POA default_POA(Servant servant)
    {
        // Servants left with this delegate report the root as their default POA.
        return root;
    }

    public boolean is_a(Servant servant, String typeId)
    {
        return ServerDelegate.isA(servant, typeId);
    }

    public boolean non_existent(Servant servant)
    {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant servant)
    {
        throw new NO_IMPLEMENT("get_interface_def", OMG | 1, NO);
    }

    /**
     * A POA manager: HOLDING makes requests wait, DISCARDING rejects them with TRANSIENT,
     * INACTIVE with OBJ_ADAPTER.
     */
    static class Manager extends LocalObject implements POAManager
    {
        /**
         * Copy-on-write, so deactivate can iterate while POAs are created or destroyed.
         */
        final List poas = new java.util.concurrent.CopyOnWriteArrayList();
        private int state = State._HOLDING;
        /**
         * Requests counted between enter and exit; set with wait blocks until this reaches zero.
         */
        private int calls;

        synchronized void enter()
        {
            // Woken by notifyAll in set when the state changes, then rechecked.
            while (state == State._HOLDING)
                pause();
            if (state == State._DISCARDING)
                throw new TRANSIENT("POA manager discarding", OMG | 1, NO);
            if (state == State._INACTIVE)
                throw new OBJ_ADAPTER("POA manager inactive", OMG | 7, NO);
            calls++;
        }

        synchronized void exit()
        {
            calls--;
            // Wakes set callers waiting for requests to drain.
            notifyAll();
        }

        private void pause()
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupted wait becomes TRANSIENT; in enter this happens before the count is
                // raised.
                throw new TRANSIENT("interrupted", OMG | 1, NO);
            }
        }

        private synchronized void set(int s, boolean wait) throws AdapterInactive
        {
            // INACTIVE is final: no later state change is accepted.
            if (state == State._INACTIVE)
                throw new AdapterInactive();
            // Waiting inside a request would wait for that request's own count, so it could never
            // end.
            if (wait && POACurrent.context() != null)
                throw new BAD_INV_ORDER("wait in a request", OMG | 3, NO);
            state = s;
            notifyAll();
            // wait releases the monitor, letting exit run and lower the count.
            while (wait && calls > 0)
                pause();
        }

        public void activate() throws AdapterInactive
        {
            set(State._ACTIVE, false);
        }

        public void hold_requests(boolean wait) throws AdapterInactive
        {
            set(State._HOLDING, wait);
        }

        public void discard_requests(boolean wait) throws AdapterInactive
        {
            set(State._DISCARDING, wait);
        }

        public void deactivate(boolean etherealize, boolean wait) throws AdapterInactive
        {
            set(State._INACTIVE, wait);
            // Etherealization happens after the state becomes INACTIVE, so new requests are
            // refused first.
            if (etherealize)
                for (Object p : poas)
                    ((POAImpl) p).etherealizeAll();
        }

        public synchronized State get_state()
        {
            // The int state is turned back into the State enum.
            return State.from_int(state);
        }
    }

    static class Pol extends LocalObject
    {
        int type;
        int v;

        Pol init(int type, int v)
        {
            this.type = type;
            this.v = v;
            return this;
        }

        public int policy_type()
        {
            return type;
        }

        public Policy copy()
        {
            // Fields are set once by init, so the same object is returned as its copy.
            return (Policy) this;
        }

        public void destroy()
        {
        }
    }

    /**
     * Each subclass converts the stored int back to its policy's value enum with from_int.
     */
    static class ThreadPol extends Pol implements ThreadPolicy
    {
        public ThreadPolicyValue value()
        {
            return ThreadPolicyValue.from_int(v);
        }
    }

    static class LifespanPol extends Pol implements LifespanPolicy
    {
        public LifespanPolicyValue value()
        {
            return LifespanPolicyValue.from_int(v);
        }
    }

    static class UniquenessPol extends Pol implements IdUniquenessPolicy
    {
        public IdUniquenessPolicyValue value()
        {
            return IdUniquenessPolicyValue.from_int(v);
        }
    }

    static class AssignmentPol extends Pol implements IdAssignmentPolicy
    {
        public IdAssignmentPolicyValue value()
        {
            return IdAssignmentPolicyValue.from_int(v);
        }
    }

    static class ImplicitPol extends Pol implements ImplicitActivationPolicy
    {
        public ImplicitActivationPolicyValue value()
        {
            return ImplicitActivationPolicyValue.from_int(v);
        }
    }

    static class RetentionPol extends Pol implements ServantRetentionPolicy
    {
        public ServantRetentionPolicyValue value()
        {
            return ServantRetentionPolicyValue.from_int(v);
        }
    }

    static class ProcessingPol extends Pol implements RequestProcessingPolicy
    {
        public RequestProcessingPolicyValue value()
        {
            return RequestProcessingPolicyValue.from_int(v);
        }
    }
}
