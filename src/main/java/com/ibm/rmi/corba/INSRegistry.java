package com.ibm.rmi.corba;

/**
 * Services reachable by name through corbaloc object keys.
 */
public class INSRegistry
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final java.util.Map services = new java.util.concurrent.ConcurrentHashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void registerService(String name, org.omg.CORBA.Object service)
    {
        services.put(name, service);
    }

    public org.omg.CORBA.Object getService(String name)
    {
        return (org.omg.CORBA.Object) services.get(name);
    }
}
