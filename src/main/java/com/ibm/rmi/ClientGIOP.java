package com.ibm.rmi;

/**
 * Client side of GIOP: sends requests and waits for their replies.
 */
public class ClientGIOP
{
    protected final com.ibm.rmi.iiop.ORB orb;

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }
}
