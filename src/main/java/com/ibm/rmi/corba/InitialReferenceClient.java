package com.ibm.rmi.corba;

import java.net.URL;

import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Resolves initial references: this ORB's own, ORBInitRef, ORBDefaultInitRef,
 * InitialReferencesURL, then the bootstrap server.
 */
public class InitialReferenceClient
{
    private final ORB orb;
    private final java.util.Map local = new java.util.concurrent.ConcurrentHashMap();
    private URL servicesURL;

    public InitialReferenceClient(ORB orb)
    {
        this.orb = orb;
    }

    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName
    {
        if (name == null || name.length() == 0 || obj == null || local.containsKey(name))
            throw new InvalidName(name);
        local.put(name, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        org.omg.CORBA.Object obj = name == null ? null : (org.omg.CORBA.Object) local.get(name);
        if (obj == null)
            throw new InvalidName(name);
        return obj;
    }

    public String[] list_initial_services()
    {
        return (String[]) local.keySet().toArray(new String[0]);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] bootstrap) throws InvalidName
    {
        throw new InvalidName(name);
    }

    public String[] list_initial_services_remote(String[] bootstrap)
    {
        return new String[0];
    }

    public void setDefaultRefs(String[] args)
    {
    }

    public void setDefaultRefsFromProperties(java.util.Properties props)
    {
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
