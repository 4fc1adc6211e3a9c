/*
 * Supplies the ORB's trace and message loggers through ORBRasManager; each call builds a new plain
 * TrcLogger and ignores the ORB id, product, component and group.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.TrcLogger;

/**
 * Creates the ORB's plain trace and message loggers.
 */
public class DefaultORBRasManager implements ORBRasManager
{
    public TrcLogger createOrbTrcLogger(String orbId, String product, String component, String group)
    {
        return new TrcLogger();
    }

    public TrcLogger createOrbMsgLogger(String orbId, String product, String component, String group)
    {
        return new TrcLogger();
    }
}
