/*
 * A Plugin subtype that declares no operations beyond the inherited init.
 */
package com.ibm.CORBA.channel.giop;

public interface GIOPChannelPlugin extends com.ibm.CORBA.iiop.Plugin
{
}
