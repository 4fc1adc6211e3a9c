package com.ibm.rmi.iiop;

/**
 * Buffer, alignment, primitives, arrays and strings of the CDR output streams.
 */
public abstract class EncoderOutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    public static int getDefaultBufferSize()
    {
        return DEFAULT_BUFFER_SIZE;
    }
}
