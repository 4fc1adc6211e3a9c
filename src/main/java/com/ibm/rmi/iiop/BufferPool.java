/*
 * Hands out byte buffers of one fixed size, reusing released ones from a stack and allocating
 * fresh ones when it is empty. Release keeps a buffer only if it has the pool's size and the pool
 * holds fewer than capacity; otherwise the buffer is dropped.
 */
package com.ibm.rmi.iiop;

/**
 * A pool of equal-sized byte buffers for output streams.
 */
public class BufferPool
{
    private final int bufferSize;
    private final int capacity;
    private final java.util.ArrayDeque buffers = new java.util.ArrayDeque();

    public BufferPool(String name, int bufferSize, int capacity)
    {
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public synchronized byte[] getBuffer()
    {
        byte[] buf = (byte[]) buffers.poll();
        return buf != null ? buf : new byte[bufferSize];
    }

    public synchronized void releaseBuffer(byte[] buf)
    {
        // Null, wrong-sized and surplus buffers are not kept, so getBuffer always returns an array
        // of bufferSize.
        if (buf != null && buf.length == bufferSize && buffers.size() < capacity)
            buffers.push(buf);
    }
}
