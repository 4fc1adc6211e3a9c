package com.ibm.rmi;

/**
 * The interoperability settings the GIOP code reads.
 */
public class Interop
{
    private final ORB orb;

    public Interop(ORB orb)
    {
        this.orb = orb;
    }

    public void readProperties()
    {
    }
}
