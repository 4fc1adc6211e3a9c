package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Runs the ORB initializers and keeps the interceptors they add and the PICurrent slot count.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager
{
    private static final String CLASS = InterceptorManager.class.getName();
    private final com.ibm.rmi.corba.ORB orb;
    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();
    private int slotCount;
    private ORBInitInfoImpl info;
    private CurrentImpl current;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Creates the named initializers in order and runs their pre_init. A class that cannot be
     * created, or an exception from pre_init, is traced and ignored.
     * @return the initializers, for runPostInit
     */
    public List runPreInit(List initializerClasses)
    {
        info = new ORBInitInfoImpl((com.ibm.rmi.iiop.ORB) orb, this);
        List initializers = new ArrayList();
        for (Object name : initializerClasses)
        {
            try
            {
                ORBInitializer init = (ORBInitializer) javax.rmi.CORBA.Util.loadClass((String) name, null, null)
                        .getDeclaredConstructor().newInstance();
                initializers.add(init);
                init.pre_init(info);
            }
            catch (Exception ex)
            {
                Trc.ffdc(ex, CLASS, "runPreInit");
            }
        }
        return initializers;
    }

    public void runPostInit(List initializers)
    {
        for (Object init : initializers)
        {
            try
            {
                ((ORBInitializer) init).post_init(info);
            }
            catch (RuntimeException ex)
            {
                Trc.ffdc(ex, CLASS, "runPostInit");
            }
        }
    }

    public void initComplete(CurrentImpl current)
    {
        this.current = current;
    }

    /**
     * Adds an interceptor; a repeated non-empty name is a DuplicateName.
     */
    synchronized void add(List list, Interceptor interceptor) throws DuplicateName
    {
        String name = interceptor.name();
        if (name.length() > 0)
            for (Object o : list)
                if (name.equals(((Interceptor) o).name()))
                    throw new DuplicateName(name);
        list.add(interceptor);
    }

    synchronized int allocateSlotId()
    {
        return slotCount++;
    }

    public List getClientRequestInterceptors()
    {
        return clientInterceptors;
    }

    public List getServerRequestInterceptors()
    {
        return serverInterceptors;
    }

    public List getIORInterceptors()
    {
        return iorInterceptors;
    }

    public synchronized int getSlotCount()
    {
        return slotCount;
    }

    public CurrentImpl getPICurrent()
    {
        return current;
    }

    /**
     * The POA's template profile with the tagged components the IOR interceptors add in
     * establish_components (their exceptions are ignored).
     */
    public com.ibm.CORBA.iiop.Profile establishComponents(com.ibm.CORBA.iiop.Profile template)
    {
        if (iorInterceptors.isEmpty())
            return template;
        IORInfoImpl info = new IORInfoImpl(template.withObjectKey(template.getObjectKeyObject().getBytes()));
        for (Object i : iorInterceptors)
        {
            try
            {
                ((IORInterceptor) i).establish_components(info);
            }
            catch (RuntimeException ex)
            {
                Trc.ffdc(ex, CLASS, "establishComponents");
            }
        }
        return info.profile;
    }

    private static class IORInfoImpl extends org.omg.CORBA.LocalObject implements IORInfo
    {
        final com.ibm.CORBA.iiop.Profile profile;

        IORInfoImpl(com.ibm.CORBA.iiop.Profile profile)
        {
            this.profile = profile;
        }

        private static RuntimeException unsupported()
        {
            return new org.omg.CORBA.NO_IMPLEMENT("IORInfo 3.0", 0x4f4d0001, CompletionStatus.COMPLETED_NO);
        }

        public org.omg.CORBA.Policy get_effective_policy(int type)
        {
            throw new org.omg.CORBA.INV_POLICY("policy " + type, 0x4f4d0002, CompletionStatus.COMPLETED_NO);
        }

        public void add_ior_component(TaggedComponent c)
        {
            profile.getComponents().add(c);
        }

        public void add_ior_component_to_profile(TaggedComponent c, int profileId)
        {
            if (profileId != com.ibm.CORBA.iiop.Profile.TAG_INTERNET_IOP)
                throw new org.omg.CORBA.BAD_PARAM("profile " + profileId, 0x4f4d001d, CompletionStatus.COMPLETED_NO);
            add_ior_component(c);
        }

        public int manager_id()
        {
            throw unsupported();
        }

        public short state()
        {
            throw unsupported();
        }

        public ObjectReferenceTemplate adapter_template()
        {
            throw unsupported();
        }

        public ObjectReferenceFactory current_factory()
        {
            throw unsupported();
        }

        public void current_factory(ObjectReferenceFactory f)
        {
            throw unsupported();
        }
    }
}
