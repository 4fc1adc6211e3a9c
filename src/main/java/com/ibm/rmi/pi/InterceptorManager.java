package com.ibm.rmi.pi;

import java.util.List;

/**
 * Runs the ORB initializers and keeps the interceptors they add.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager
{
    private final com.ibm.rmi.corba.ORB orb;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    public List runPreInit(List initializerClasses)
    {
        return new java.util.ArrayList();
    }

    public void runPostInit(List initializers)
    {
    }

    public void initComplete(CurrentImpl current)
    {
    }
}
