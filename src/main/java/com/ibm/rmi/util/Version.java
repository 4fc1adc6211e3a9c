package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

/**
 * The build's version: the jar manifest's Implementation-Version, else VERSION.
 */
public final class Version
{
    private static final String CLASS = Version.class.getName();
    public static final String VERSION = "1.0";

    private Version()
    {
    }

    public static String getVersion(Class c)
    {
        String v = c.getPackage().getImplementationVersion();
        return v != null ? v : VERSION;
    }

    public static void logVersions()
    {
        Trc.info(Trc.FINE, "ORB version ", getVersion(Version.class), CLASS, "logVersions");
    }

    /**
     * Warns when the API (com.ibm.CORBA) and implementation (com.ibm.rmi) packages differ.
     */
    public static void checkVersions()
    {
        String api = getVersion(com.ibm.CORBA.iiop.ORB.class);
        String impl = getVersion(Version.class);
        if (!api.equals(impl))
            Trc.warn("ORB API version ", api, " differs from implementation version ", impl, CLASS, "checkVersions");
    }
}
