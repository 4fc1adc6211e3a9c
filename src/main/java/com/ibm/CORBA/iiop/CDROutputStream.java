package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CodeSetMapping;

/**
 * A CDR output stream over a growable (or pooled) buffer.
 */
public class CDROutputStream extends com.ibm.rmi.iiop.CDRWriter
{
    public CDROutputStream(com.ibm.rmi.corba.ORB orb)
    {
        this(orb, orb == null ? CodeSetMapping.ISO_8859_1 : orb.getCharEncoding(), orb == null ? CodeSetMapping.UCS_2 : orb.getWCharEncoding());
    }

    public CDROutputStream(com.ibm.rmi.corba.ORB orb, int charCodeSet, int wcharCodeSet)
    {
        super(orb, charCodeSet, wcharCodeSet);
    }

    /** The endian flag (big-endian) that starts an encapsulation. */
    public void putEndian()
    {
        write_boolean(false);
    }

    public byte[] toByteArray()
    {
        return java.util.Arrays.copyOf(buf, pos);
    }

    /** Hands a pooled buffer back to the ORB's pool; the stream is not used afterwards. */
    public void releaseBuffer()
    {
        if (pooled)
            orb.getBufferPool().releaseBuffer(buf);
        pooled = false;
        buf = null;
    }
}
