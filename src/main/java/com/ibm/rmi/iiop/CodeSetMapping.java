/*
 * Translates between the four OSF code set ids it knows and Java charset names, and encodes or
 * decodes strings with them, turning any failure into DATA_CONVERSION.
 */
package com.ibm.rmi.iiop;

/**
 * Maps Java encoding names and OSF code set ids.
 */
public final class CodeSetMapping
{
    public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UCS_2 = 0x00010100, UTF_16 = 0x00010109;
    private static final int[] IDS = { ISO_8859_1, UTF_8, UCS_2, UTF_16 };
    /**
     * Parallel to IDS: the name at each index is the Java encoding for the id at that index.
     */
    private static final String[] NAMES = { "ISO8859_1", "UTF8", "UnicodeBigUnmarked", "UTF-16" };

    private CodeSetMapping()
    {
    }

    /**
     * Returns 0 for an unknown encoding.
     */
    public static int mapFromJavaEncoding(String encoding)
    {
        try
        {
            // Charsets are compared rather than names, so any alias of a listed charset matches.
            // An unsupported or illegal name, or null, ends the search with 0.
            for (int i = 0; i < IDS.length; i++)
                if (java.nio.charset.Charset.forName(NAMES[i]).equals(java.nio.charset.Charset.forName(encoding)))
                    return IDS[i];
        }
        catch (IllegalArgumentException ex)
        {
        }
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

    /**
     * Encodes s in a char code set; unmappable characters give DATA_CONVERSION.
     */
    public static byte[] encode(String s, int codeSet)
    {
        try
        {
            // An unknown code set maps to a null name and fails in forName. The encoder reports
            // unmappable input instead of replacing it, and the copy trims the backing array to
            // the bytes produced.
            java.nio.ByteBuffer b = java.nio.charset.Charset.forName(mapToJavaEncoding(codeSet)).newEncoder().encode(java.nio.CharBuffer.wrap(s));
            return java.util.Arrays.copyOf(b.array(), b.limit());
        }
        catch (Exception e)
        {
            throw new org.omg.CORBA.DATA_CONVERSION("Cannot encode in code set 0x" + Integer.toHexString(codeSet), 0x4942F303, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public static String decode(byte[] buf, int off, int len, int codeSet)
    {
        try
        {
            return java.nio.charset.Charset.forName(mapToJavaEncoding(codeSet)).newDecoder().decode(java.nio.ByteBuffer.wrap(buf, off, len)).toString();
        }
        catch (Exception e)
        {
            throw new org.omg.CORBA.DATA_CONVERSION("Cannot decode from code set 0x" + Integer.toHexString(codeSet), 0x4942F304, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
}
