package com.ibm.rmi.util;

public final class Version
{
    private Version()
    {
    }

    public static void logVersions()
    {
    }

    public static void checkVersions()
    {
    }
}
