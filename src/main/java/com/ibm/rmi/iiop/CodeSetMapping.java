package com.ibm.rmi.iiop;

/**
 * Maps Java encoding names and OSF code set ids.
 */
public final class CodeSetMapping
{
    private static final int[] IDS = { 0x00010001, 0x05010001, 0x00010100, 0x00010109 };
    private static final String[] NAMES = { "ISO8859_1", "UTF8", "UnicodeBigUnmarked", "UTF-16" };

    private CodeSetMapping()
    {
    }

    /**
     * Returns 0 for an unknown encoding.
     */
    public static int mapFromJavaEncoding(String encoding)
    {
        if (encoding == null)
            return 0;
        String canonical;
        try {
            canonical = java.nio.charset.Charset.forName(encoding).name();
        } catch (Exception ex) {
            return 0;
        }
        for (int i = 0; i < IDS.length; i++)
            if (java.nio.charset.Charset.forName(NAMES[i]).name().equals(canonical))
                return IDS[i];
        return 0;
    }

    /**
     * Returns null for an unknown code set.
     */
    public static String mapToJavaEncoding(int codeSet)
    {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == codeSet)
                return NAMES[i];
        return null;
    }
}
