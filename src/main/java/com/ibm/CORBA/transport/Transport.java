package com.ibm.CORBA.transport;

/**
 * Opens the ORB's listeners and the client sockets.
 */
public interface Transport extends com.ibm.CORBA.iiop.Plugin
{
    void initTransports();

    com.ibm.CORBA.iiop.Profile getServerIIOPProfile();

    /**
     * An open connection to the server of the profile, made on first use.
     */
    com.ibm.rmi.iiop.Connection getConnection(com.ibm.CORBA.iiop.Profile profile);

    void shutdown();
}
