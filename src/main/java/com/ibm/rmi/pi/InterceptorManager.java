/*
 * Holds what the ORB initializers register: three interceptor lists and a running count of
 * PICurrent slot ids. runPreInit creates each initializer and an ORBInitInfoImpl, through which
 * the initializers add interceptors and allocate slots. runPostInit then calls post_init on the
 * same list, and initComplete stores the PICurrent whose per-thread tables are sized by
 * getSlotCount. establishComponents later lets the IOR interceptors add tagged components to a POA
 * profile.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;

import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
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
        // One info object serves both phases, so runPostInit must follow runPreInit.
        info = new ORBInitInfoImpl((com.ibm.rmi.iiop.ORB) orb, this);
        List initializers = new ArrayList();
        for (Object name : initializerClasses)
        {
            try
            {
                ORBInitializer init = (ORBInitializer) javax.rmi.CORBA.Util.loadClass((String) name, null, null)
                        .getDeclaredConstructor().newInstance();
                // The initializer is added before pre_init runs, so one whose pre_init throws
                // still gets post_init; one whose class fails to load or construct is left out.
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
                // Only runtime exceptions are caught here, and one initializer failing does not
                // stop the rest.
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
        // An empty name marks an anonymous interceptor, which may be added any number of times.
        if (name.length() > 0)
            for (Object o : list)
                if (name.equals(((Interceptor) o).name()))
                    throw new DuplicateName(name);
        list.add(interceptor);
    }

    synchronized int allocateSlotId()
    {
        // Ids run 0, 1, 2 in order, so the count equals the number handed out and sizes every slot
        // table.
        return slotCount++;
    }

    public List getClientRequestInterceptors()
    {
        // The live list itself, which add changes; the other two getters behave the same way.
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
        // Without IOR interceptors the template is returned unchanged.
        if (iorInterceptors.isEmpty())
            return template;
        RequestInfoImpl info = new RequestInfoImpl((com.ibm.rmi.iiop.ORB) orb, this, false, null, false);
        // Components are added to the profile that withObjectKey returns, and that profile is the
        // result.
        info.profile = template.withObjectKey(template.getObjectKeyObject().getBytes());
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
}
