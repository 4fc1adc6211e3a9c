/*
 * Creates the trace and message TrcLogger objects for one ORB id, product, component and group.
 */
package com.ibm.CORBA.iiop;

public interface ORBRasManager
{
    com.ibm.CORBA.ras.TrcLogger createOrbTrcLogger(String orbId, String product, String component, String group);

    com.ibm.CORBA.ras.TrcLogger createOrbMsgLogger(String orbId, String product, String component, String group);
}
