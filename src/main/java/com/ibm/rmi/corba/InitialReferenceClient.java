/*
 * Keeps this ORB's own registered initial references and the configured init-ref sources, and
 * answers resolve and list requests by trying those sources in a fixed order. A Bootstrap servant
 * exposes the non-local registrations to remote callers through get and list operations. Remote
 * lookups build a corbaloc URL to the bootstrap server's INIT key and call it with plain stub
 * requests, retrying on remarshal. Arguments or properties fill initRefs and defaultInitRef, and
 * the services URL is read again on each lookup.
 */
package com.ibm.rmi.corba;

import java.net.URL;

import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Resolves initial references: this ORB's own, ORBInitRef, ORBDefaultInitRef,
 * InitialReferencesURL, then the bootstrap server.
 */
public class InitialReferenceClient
{
    private final ORB orb;
    /**
     * References registered in this ORB by name; each name can be registered only once.
     */
    private final java.util.Map local = new java.util.concurrent.ConcurrentHashMap();
    /**
     * Name-to-URL pairs from ORBInitRef settings, consulted before the default init ref.
     */
    private final java.util.Map initRefs = new java.util.concurrent.ConcurrentHashMap();
    /**
     * Base URL to which "/" plus the name is appended when no ORBInitRef entry exists for that
     * name.
     */
    private String defaultInitRef;
    /**
     * Properties file of name=URL pairs, loaded again every time it is consulted.
     */
    private URL servicesURL;

    public InitialReferenceClient(ORB orb)
    {
        this.orb = orb;
    }

    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName
    {
        // A nil reference is rejected with BAD_PARAM before the name is examined.
        if (obj == null)
            throw new org.omg.CORBA.BAD_PARAM("nil reference for " + name, 0x4f4d0000 | 27, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        // Null, empty or already registered names raise InvalidName, so an existing entry is never
        // replaced. The null test must come first because a ConcurrentHashMap rejects null keys.
        if (name == null || name.length() == 0 || local.containsKey(name))
            throw new InvalidName(name);
        local.put(name, obj);
        orb.publishINSService(name, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        // Sources are tried in this order: local registration, an ORBInitRef entry,
        // ORBDefaultInitRef plus the name, the services file, and finally the bootstrap server.
        // For example, with defaultInitRef "corbaloc::h:900" and no earlier match, "NameService"
        // resolves "corbaloc::h:900/NameService".
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) local.get(name);
        if (obj != null)
            return obj;
        String url = (String) initRefs.get(name);
        if (url == null && defaultInitRef != null)
            url = defaultInitRef + "/" + name;
        // The services file is loaded only when nothing earlier matched. A name missing from it
        // yields null and falls through to the bootstrap server.
        if (url == null && servicesURL != null)
            url = services().getProperty(name);
        if (url != null)
            return orb.string_to_object(url);
        // Passing null makes the remote call use this ORB's own bootstrap host and port.
        return resolve_initial_references_remote(name, null);
    }

    public String[] list_initial_services()
    {
        // A TreeSet sorts the names and drops duplicates that several sources report.
        java.util.Set names = new java.util.TreeSet(local.keySet());
        // the root POA is registered on first use
        if (orb.getState() != ORB.SHUTDOWN)
            names.add("RootPOA");
        names.addAll(initRefs.keySet());
        if (servicesURL != null)
            names.addAll(services().keySet());
        // The remote listing returns an empty array on a system exception, so an unreachable
        // bootstrap server does not make this method fail.
        names.addAll(java.util.Arrays.asList(list_initial_services_remote(null)));
        return (String[]) names.toArray(new String[0]);
    }

    private java.util.Properties services()
    {
        java.util.Properties p = new java.util.Properties();
        // An I/O failure is logged and whatever was read so far is returned, so callers never see
        // the exception.
        try (java.io.InputStream in = servicesURL.openStream())
        {
            p.load(in);
        }
        catch (java.io.IOException e)
        {
            com.ibm.CORBA.ras.Trc.ffdc(e, InitialReferenceClient.class.getName(), "services:70");
        }
        return p;
    }

    /**
     * Calls the INIT object of the bootstrap server; bootstrap is {host, port} or null for this ORB's setting.
     */
    private Object remote(String[] bootstrap, String op, String name)
    {
        String host = bootstrap == null ? orb.getBootstrapHost() : bootstrap[0];
        String port = bootstrap == null ? String.valueOf(orb.getBootstrapPort()) : bootstrap[1];
        // A host containing ':' is treated as IPv6 and bracketed so the corbaloc address parses.
        // For example, ::1 with port 2809 gives corbaloc::[::1]:2809/INIT.
        if (host.indexOf(':') >= 0)
            host = "[" + host + "]";
        try
        {
            return call((ObjectImpl) new Corbaloc("corbaloc::" + host + ":" + port + "/INIT").resolve(orb), op, name);
        }
        catch (ApplicationException e)
        {
            // A user exception from the INIT object counts as no result. Callers turn null into
            // InvalidName or into an empty list.
            return null;
        }
    }

    /** Reads the object returned (without arg: a string sequence). */
    static Object call(ObjectImpl stub, String op, String arg) throws ApplicationException
    {
        // A RemarshalException restarts the loop with a fresh request. The finally releases the
        // reply stream on every pass, even when it is still null.
        while (true)
        {
            InputStream in = null;
            try
            {
                OutputStream out = stub._request(op, true);
                if (arg != null)
                    out.write_string(arg);
                in = stub._invoke(out);
                // With an argument the reply is one object reference, as for get; without one it
                // is a string sequence, as for list.
                return arg != null ? (Object) in.read_Object() : StringSeqHelper.read(in);
            }
            catch (RemarshalException e)
            {
            }
            finally
            {
                stub._releaseReply(in);
            }
        }
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] bootstrap) throws InvalidName
    {
        Object obj;
        try
        {
            obj = remote(bootstrap, "get", name);
        }
        catch (SystemException e)
        {
            // Any system exception from locating or calling the bootstrap server is reported as
            // InvalidName carrying the name and the cause text.
            throw new InvalidName(name + ": " + e);
        }
        // A null result means the name is unknown. It arises either from a nil reference or from
        // an ApplicationException caught in remote.
        if (obj == null)
            throw new InvalidName(name);
        return (org.omg.CORBA.Object) obj;
    }

    public String[] list_initial_services_remote(String[] bootstrap)
    {
        try
        {
            Object names = remote(bootstrap, "list", null);
            // A null result, which follows an ApplicationException, gives an empty array, as does
            // any system exception.
            if (names != null)
                return (String[]) names;
        }
        catch (SystemException e)
        {
        }
        return new String[0];
    }

    /**
     * The bootstrap servant (key INIT): get and list of this ORB's own non-local references.
     */
    public org.omg.CORBA.Object bootstrapServant()
    {
        return new Bootstrap();
    }

    /**
     * Servant answering get and list. It reads local on every call, so registrations made later
     * are visible.
     */
    private class Bootstrap extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids()
        {
            return new String[] { "IDL:com/ibm/CORBA/BootStrap:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler)
        {
            // Local objects are left out because CORBA local objects cannot be sent to a remote
            // caller.
            java.util.List names = new java.util.ArrayList();
            for (Object name : local.keySet())
                if (!(local.get(name) instanceof org.omg.CORBA.LocalObject))
                    names.add(name);
            OutputStream out;
            if (op.equals("get"))
            {
                String name = in.read_string();
                out = handler.createReply();
                // An unknown name, or one registered only as a local object, is answered with a
                // nil reference, which the caller turns into InvalidName.
                out.write_Object(names.contains(name) ? (org.omg.CORBA.Object) local.get(name) : null);
            }
            else if (op.equals("list"))
            {
                out = handler.createReply();
                StringSeqHelper.write(out, (String[]) names.toArray(new String[0]));
            }
            else
                throw new org.omg.CORBA.BAD_OPERATION(op, 1229124150, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            return out;
        }
    }

    public void setDefaultRefs(String[] args)
    {
        // The i + 1 bound ensures each flag has a value after it, and ++i consumes that value so
        // it is not read again as a flag. A trailing flag with no value is ignored.
        for (int i = 0; args != null && i + 1 < args.length; i++)
        {
            if ("-ORBInitRef".equals(args[i]))
                addInitRef(args[++i]);
            else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
        }
    }

    public void setDefaultRefsFromProperties(java.util.Properties props)
    {
        if (props == null)
            return;
        // Properties can supply only one ORBInitRef, since a property holds a single name=URL
        // pair.
        addInitRef(props.getProperty("org.omg.CORBA.ORBInitRef"));
        // An absent property leaves any earlier default in place; a present one replaces it, so
        // whichever setter runs last wins.
        defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef", defaultInitRef);
    }

    private void addInitRef(String ref)
    {
        // eq > 0 requires a non-empty name before '=': "=x" and strings without '=' are dropped. "
        // NameService = corbaloc::h/NameService " is stored trimmed on both sides.
        int eq = ref == null ? -1 : ref.indexOf('=');
        if (eq > 0)
            initRefs.put(ref.substring(0, eq).trim(), ref.substring(eq + 1).trim());
    }

    public URL getServicesURL()
    {
        return servicesURL;
    }

    public void setServicesURL(URL url)
    {
        servicesURL = url;
    }
}
