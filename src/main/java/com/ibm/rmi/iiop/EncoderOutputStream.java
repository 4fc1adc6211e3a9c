/*
 * Writes CDR primitives, arrays and strings big-endian into a growable byte array, padding each
 * value to its natural size measured from base. The first buffer comes from the ORB's buffer pool
 * when there is one. Growing it copies the data into a new array and returns the pooled one, after
 * which the stream owns its buffer. Char data goes through CodeSetMapping in charCodeSet. Wide
 * data follows the wchar code set and giopMinor, so setGIOPMinor must come before any wchar or
 * wstring is written.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Buffer, alignment, primitives, arrays and strings of the CDR output streams. Writes big-endian;
 * alignment counts from the stream start (or the start of the encapsulation being written).
 */
public abstract class EncoderOutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    protected com.ibm.rmi.corba.ORB orb;
    /**
     * Bytes 0 to pos-1 are written. base is the offset that alignment counts from.
     */
    protected byte[] buf;
    protected int pos, base;
    protected int charCodeSet, wcharCodeSet, giopMinor = 2;
    protected boolean pooled;

    protected EncoderOutputStream(com.ibm.rmi.corba.ORB orb, int charCodeSet, int wcharCodeSet)
    {
        this.orb = orb;
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
        BufferPool pool = orb == null ? null : orb.getBufferPool();
        // pooled records whether buf must go back to the pool when reserve replaces it.
        pooled = pool != null;
        buf = pooled ? pool.getBuffer() : new byte[DEFAULT_BUFFER_SIZE];
    }

    public static int getDefaultBufferSize()
    {
        return DEFAULT_BUFFER_SIZE;
    }

    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    public void setGIOPMinor(int minor)
    {
        giopMinor = minor;
    }

    public void align(int n)
    {
        // With pos-base = 5 and n = 4, pad is (4-1)%4 = 3. When already aligned, say at 8, the
        // outer % turns 4 into 0, so no padding is written.
        int pad = (n - (pos - base) % n) % n;
        reserve(pad);
        while (pad-- > 0)
            buf[pos++] = 0;
    }

    protected void reserve(int n)
    {
        if (pos + n <= buf.length)
            return;
        // Doubling keeps repeated small writes cheap. The max covers one large write: with a 1024
        // buffer, pos 1000 and n 3000, the new length is 4000.
        byte[] b = java.util.Arrays.copyOf(buf, Math.max(2 * buf.length, pos + n));
        // The old pooled array is released only after its bytes have been copied. pooled is then
        // cleared so the new, unpooled array is never released.
        if (pooled)
            orb.getBufferPool().releaseBuffer(buf);
        pooled = false;
        buf = b;
    }

    private void writeN(long v, int n)
    {
        // Aligning before reserving means reserve sees the position after the padding.
        align(n);
        reserve(n);
        // Most significant byte first. For v = 0x0102 and n = 2 this writes 01 then 02. Only the
        // low n bytes are used, so signed and unsigned writers share the same path.
        for (int i = n - 1; i >= 0; i--)
            buf[pos++] = (byte) (v >> 8 * i);
    }

    public void write_octet(byte v)
    {
        reserve(1);
        buf[pos++] = v;
    }

    public void write_boolean(boolean v)
    {
        write_octet((byte) (v ? 1 : 0));
    }

    public void write_short(short v)
    {
        writeN(v, 2);
    }

    public void write_ushort(short v)
    {
        writeN(v, 2);
    }

    public void write_long(int v)
    {
        writeN(v, 4);
    }

    public void write_ulong(int v)
    {
        writeN(v, 4);
    }

    public void write_longlong(long v)
    {
        writeN(v, 8);
    }

    public void write_ulonglong(long v)
    {
        writeN(v, 8);
    }

    public void write_float(float v)
    {
        writeN(Float.floatToIntBits(v), 4);
    }

    public void write_double(double v)
    {
        writeN(Double.doubleToLongBits(v), 8);
    }

    public void write_char(char v)
    {
        byte[] b = CodeSetMapping.encode(String.valueOf(v), charCodeSet);
        // A character that the code set encodes in more than one octet, or in none, cannot go in a
        // single char.
        if (b.length != 1)
            throw new DATA_CONVERSION("char " + (int) v + " is not one octet", 0x4942F303, CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    public void write_string(String v)
    {
        if (v == null)
            throw new BAD_PARAM("null string", 0x4942F305, CompletionStatus.COMPLETED_NO);
        byte[] b = CodeSetMapping.encode(v, charCodeSet);
        // The length counts the terminating zero, so "ab" is written as ulong 3, then 'a', 'b', 0.
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    /** GIOP 1.0 has no wchar (unless allowed); UCS-2 has no surrogates, UTF-16 only paired ones. */
    private void checkWide(String s)
    {
        // With a null orb, GIOP 1.0 wide data is always refused.
        if (giopMinor == 0 && (orb == null || !orb.getInterop().allowSendingGiop10Wchars()))
            throw new BAD_PARAM("wchar data cannot be sent in GIOP 1.0", 0x4f4d0017, CompletionStatus.COMPLETED_NO);
        // For UTF-16 only surrogates that fail the JDK encoder, that is unpaired ones, are
        // refused. For any other wchar code set, every surrogate is refused.
        if (wcharCodeSet == CodeSetMapping.UTF_16 ? !java.nio.charset.StandardCharsets.UTF_16.newEncoder().canEncode(s)
                : s.chars().anyMatch(c -> Character.isSurrogate((char) c)))
            throw new DATA_CONVERSION("Unmappable wide character", 0x4942F303, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Each char becomes two octets, high byte first, with no alignment. Callers add the length or
     * alignment that the GIOP version needs.
     */
    private void writeUnits(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            write_octet((byte) (s.charAt(i) >> 8));
            write_octet((byte) s.charAt(i));
        }
    }

    public void write_wchar(char v)
    {
        String s = String.valueOf(v);
        checkWide(s);
        // GIOP 1.2 sends a wchar as an octet length of 2 followed by the unit. Earlier versions
        // send it as an aligned ushort.
        if (giopMinor > 1)
        {
            write_octet((byte) 2);
            writeUnits(s);
        }
        else
            write_ushort((short) v);
    }

    public void write_wstring(String v)
    {
        if (v == null)
            throw new BAD_PARAM("null wstring", 0x4942F305, CompletionStatus.COMPLETED_NO);
        checkWide(v);
        // GIOP 1.2 counts octets without a terminator; before, chars with a terminating 0.
        boolean octets = giopMinor > 1;
        // For "hi", GIOP 1.2 writes 4 followed by 4 octets, while 1.1 writes 3 followed by 6
        // octets that end in 0 0.
        write_ulong(octets ? 2 * v.length() : v.length() + 1);
        writeUnits(octets ? v : v + '\0');
    }

    public void write_octet_array(byte[] v, int off, int len)
    {
        // Octet arrays need no alignment and are copied in one block.
        reserve(len);
        System.arraycopy(v, off, buf, pos, len);
        pos += len;
    }

    public void write_boolean_array(boolean[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_boolean(v[i]);
    }

    public void write_char_array(char[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_char(v[i]);
    }

    public void write_wchar_array(char[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_wchar(v[i]);
    }

    public void write_short_array(short[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_short(v[i]);
    }

    public void write_ushort_array(short[] v, int off, int len)
    {
        // The unsigned array writers reuse the signed ones, because the bits written are the same.
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_long(v[i]);
    }

    public void write_ulong_array(int[] v, int off, int len)
    {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_longlong(v[i]);
    }

    public void write_ulonglong_array(long[] v, int off, int len)
    {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_float(v[i]);
    }

    public void write_double_array(double[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            write_double(v[i]);
    }
}
