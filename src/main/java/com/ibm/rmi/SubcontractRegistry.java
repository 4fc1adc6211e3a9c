package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;

/**
 * Holds the server subcontracts by id and routes object keys to them.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry
{
    protected final com.ibm.CORBA.iiop.ORB orb;
    private final java.util.Map subcontracts = new java.util.concurrent.ConcurrentHashMap();
    private com.ibm.rmi.corba.INSRegistry insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void registerDefaultSubcontracts()
    {
        register(0, new ServerDelegate(orb, 0));
        register(1, new ServerDelegate(orb, 1));
    }

    public ServerSubcontract getServerSubcontract(int id)
    {
        return (ServerSubcontract) subcontracts.get(id);
    }

    /**
     * Keys made by this ORB go by their subcontract id, other keys to the INS registry; null if none.
     */
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        return key.isLocalFormat() ? getServerSubcontract(key.getSubcontractId()) : insRegistry;
    }

    public void register(int id, ServerSubcontract subcontract)
    {
        subcontracts.put(id, subcontract);
    }

    public void setINSRegistry(com.ibm.rmi.corba.INSRegistry registry)
    {
        insRegistry = registry;
    }
}
