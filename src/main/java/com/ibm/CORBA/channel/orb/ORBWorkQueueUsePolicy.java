/*
 * A two-value policy, ALWAYS or NEVER, returned by IIOPChannelPlugin.
 */
package com.ibm.CORBA.channel.orb;

public enum ORBWorkQueueUsePolicy
{
    ALWAYS, NEVER
}
