package com.ibm.rmi.util;

/**
 * This ORB's version and the rules that depend on a partner's version.
 */
public final class PartnerVersionUtil
{
    private PartnerVersionUtil()
    {
    }

    public static short getORB_MAJOR()
    {
        return 1;
    }

    public static short getORB_MINOR()
    {
        return 4;
    }

    public static int pack(short major, short minor)
    {
        return ((major & 0xffff) << 16) | (minor & 0xffff);
    }

    /**
     * Partners from version 1.1 on, and unknown partners (0.0), handle wchars.
     */
    public static boolean useWChar(short major, short minor)
    {
        return (major == 0 && minor == 0) || pack(major, minor) >= pack((short) 1, (short) 1);
    }
}
