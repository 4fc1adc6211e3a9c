/*
 * Holds the native char and wchar code sets of an object and converts them to and from the
 * encapsulated CDR bytes of the code set component. getComponentData writes both natives, each
 * with one conversion set, and read recovers only the natives, so a write followed by a read keeps
 * both values.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CodeSetMapping;

/**
 * The TAG_CODE_SETS component: native char and wchar code sets.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    private final int charCodeSet;
    private final int wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet)
    {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public int getCharCodeSet()
    {
        return charCodeSet;
    }

    public int getWCharCodeSet()
    {
        return wcharCodeSet;
    }

    /** The component data: for char and wchar the native code set, then the one it converts to. */
    public byte[] getComponentData()
    {
        com.ibm.CORBA.iiop.CDROutputStream out = new com.ibm.CORBA.iiop.CDROutputStream(null);
        // The encapsulation starts with its byte order flag, which read consumes before the first
        // ulong.
        out.putEndian();
        // char converts to UTF-8, or to ISO 8859-1 when the native is UTF-8; wchar converts to
        // UTF-16, or to UCS-2 when the native is UTF-16.
        int[] sets = { charCodeSet, charCodeSet == CodeSetMapping.UTF_8 ? CodeSetMapping.ISO_8859_1 : CodeSetMapping.UTF_8,
            wcharCodeSet, wcharCodeSet == CodeSetMapping.UTF_16 ? CodeSetMapping.UCS_2 : CodeSetMapping.UTF_16 };
        // Two passes, each writing a native, a conversion count of 1, then that conversion set.
        for (int i = 0; i < 4; i += 2)
        {
            out.write_ulong(sets[i]);
            out.write_ulong(1);
            out.write_ulong(sets[i + 1]);
        }
        return out.toByteArray();
    }

    public static CodeSetComponentInfo read(byte[] data)
    {
        com.ibm.CORBA.iiop.CDRInputStream in = new com.ibm.CORBA.iiop.CDRInputStream(null, data, data.length, false, CodeSetMapping.ISO_8859_1, CodeSetMapping.UCS_2);
        in.consumeEndian();
        int[] natives = new int[2];
        for (int i = 0; i < 2; i++)
        {
            natives[i] = in.read_ulong();
            // Conversion lists of any length are read and dropped, so components that list several
            // conversion sets are still accepted.
            for (int j = 0, n = in.read_ulong(); j < n; j++)
                in.read_ulong();
        }
        return new CodeSetComponentInfo(natives[0], natives[1]);
    }
}
