/*
 * Gives ORB initializers their view of the ORB during pre_init and post_init. Registration calls
 * go to the InterceptorManager, which keeps the interceptor lists and the slot count. Naming and
 * policy calls go to the ORB, with the ORB's InvalidName turned into the PortableInterceptor one.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What ORB initializers see of the ORB during pre_init and post_init.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final InterceptorManager manager;

    ORBInitInfoImpl(com.ibm.rmi.iiop.ORB orb, InterceptorManager manager)
    {
        this.orb = orb;
        this.manager = manager;
    }

    public String[] arguments()
    {
        String[] args = orb.getArguments();
        // A copy is returned so callers cannot change the ORB's array; an ORB with no arguments
        // gives an empty array.
        return args == null ? new String[0] : args.clone();
    }

    public String orb_id()
    {
        String id = orb.getORBId();
        // An ORB with no id reports the empty string.
        return id == null ? "" : id;
    }

    public CodecFactory codec_factory()
    {
        try
        {
            return (CodecFactory) orb.resolve_initial_references("CodecFactory");
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName ex)
        {
            // Not finding the CodecFactory is raised as INTERNAL, since codec_factory declares no
            // checked exception.
            throw new org.omg.CORBA.INTERNAL("CodecFactory not registered", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        try
        {
            orb.register_initial_reference(id, obj);
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName ex)
        {
            // The same id is passed back in the PortableInterceptor InvalidName.
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        try
        {
            return orb.resolve_initial_references(id);
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName ex)
        {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName
    {
        // Throws DuplicateName when another client interceptor already has the same non-empty
        // name; the next two methods do the same for their lists.
        manager.add(manager.getClientRequestInterceptors(), interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName
    {
        manager.add(manager.getServerRequestInterceptors(), interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName
    {
        manager.add(manager.getIORInterceptors(), interceptor);
    }

    public int allocate_slot_id()
    {
        // Each call reserves the next slot index, counted from 0.
        return manager.allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory factory)
    {
        orb.register_policy_factory(type, factory);
    }
}
