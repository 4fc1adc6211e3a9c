package com.ibm.CORBA.iiop;

/**
 * Marker of the ORB's plugins; each gets the ORB once through init.
 */
public interface Plugin
{
    void init(ORB orb);
}
