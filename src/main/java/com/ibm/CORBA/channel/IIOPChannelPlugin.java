/*
 * A Plugin that supplies an ORBWorkQueueUsePolicy and a Transport to its callers.
 */
package com.ibm.CORBA.channel;

public interface IIOPChannelPlugin extends com.ibm.CORBA.iiop.Plugin
{
    com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();

    com.ibm.CORBA.transport.Transport getTransport();
}
