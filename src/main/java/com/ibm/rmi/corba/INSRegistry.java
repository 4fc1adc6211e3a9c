/*
 * Maps names to service objects and acts as a server subcontract. The bytes of an incoming
 * request's object key are read as a name, the registered service is looked up, and the request is
 * dispatched again through the subcontract registered for that service's own object key. Creating
 * or destroying references through this subcontract raises NO_IMPLEMENT, so services enter only
 * through registerService.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Services reachable by name through corbaloc object keys; a request is forwarded to the
 * subcontract of the service's own key (the service is connected on first use).
 */
public class INSRegistry implements com.ibm.CORBA.iiop.ServerSubcontract
{
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Name to service object. The map is concurrent, so registration and dispatch may overlap
     * without locking.
     */
    private final java.util.Map services = new java.util.concurrent.ConcurrentHashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void registerService(String name, org.omg.CORBA.Object service)
    {
        services.put(name, service);
    }

    public void createObjref(com.ibm.CORBA.iiop.UserKey key, org.omg.CORBA.Object obj, com.ibm.CORBA.iiop.Profile profile)
    {
        throw new NO_IMPLEMENT("createObjref", 1229124151, CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
        throw new NO_IMPLEMENT("destroyObjref", 1229124151, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.portable.OutputStream dispatch(ObjectKey key, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler)
    {
        // ISO-8859-1 maps each byte to exactly one char, so any key bytes decode to a name without
        // loss. A key whose bytes spell "NameService" matches a service registered under that
        // name.
        String name = new String(key.getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        org.omg.CORBA.Object service = (org.omg.CORBA.Object) services.get(name);
        if (service == null)
            throw new org.omg.CORBA.OBJECT_NOT_EXIST(name, 1229124152, CompletionStatus.COMPLETED_NO);
        // Converting the service to its IOR yields the key its own servant is filed under. The
        // target subcontract expects that key, not the name key the request arrived with.
        ObjectKey own = orb.objectToIOR(service).getProfile().getObjectKeyObject();
        try
        {
            return orb.getSubcontractRegistry().getServerSubcontract(own).dispatch(own, operation, in, handler);
        }
        catch (org.omg.CORBA.SystemException e)
        {
            // System exceptions pass through unchanged, so the client sees the servant's own CORBA
            // error; any other exception is wrapped as INTERNAL.
            throw e;
        }
        catch (Exception e)
        {
            throw new org.omg.CORBA.INTERNAL(e.toString(), 1229124152, CompletionStatus.COMPLETED_NO);
        }
    }
}
