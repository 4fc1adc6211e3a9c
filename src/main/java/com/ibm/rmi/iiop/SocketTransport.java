package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.Transport;

/**
 * The default transport: plain sockets, one listener on LocalHost:ListenerPort.
 */
public class SocketTransport implements Transport
{
    protected com.ibm.CORBA.iiop.ORB orb;

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void initTransports()
    {
    }

    public Profile getServerIIOPProfile()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("getServerIIOPProfile", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public Connection getConnection(Profile profile)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("getConnection", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void shutdown()
    {
    }
}
