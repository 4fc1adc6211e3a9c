package com.ibm.rmi.io;

/**
 * Holds the primitives that a collocated writeObject or writeExternal writes.
 */
public class CustomByteArrayOutputStream extends java.io.ByteArrayOutputStream
{
    /**
     * The bytes written, without a copy when the buffer is full.
     */
    public synchronized byte[] getByteArray()
    {
        return count == buf.length ? buf : toByteArray();
    }
}
