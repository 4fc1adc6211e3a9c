/*
 * Wraps the raw object key bytes of a profile and compares keys by content, so equal keys can be
 * map keys. Keys made by create have a fixed layout: a 12-byte header of magic, subcontract id and
 * server instance id, followed by the object id.
 */
package com.ibm.CORBA.iiop;

/**
 * The object key bytes of a profile.
 */
public class ObjectKey
{
    private final byte[] bytes;

    public ObjectKey(byte[] bytes)
    {
        this.bytes = bytes;
    }

    private static final int MAGIC = 0x49424d4b;

    /**
     * A key made by this ORB: magic, subcontract id, server instance id, then the object's own id.
     */
    public static ObjectKey create(int subcontractId, int serverInstanceId, byte[] objectId)
    {
        // The header is three big-endian ints, followed by the object id; an 8-byte id gives a
        // 20-byte key.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(12 + objectId.length);
        b.putInt(MAGIC).putInt(subcontractId).putInt(serverInstanceId).put(objectId);
        return new ObjectKey(b.array());
    }

    public boolean isLocalFormat()
    {
        // A key shorter than 12 bytes, or one without the magic, is foreign; the three getters
        // below assume this returns true.
        return bytes.length >= 12 && java.nio.ByteBuffer.wrap(bytes).getInt() == MAGIC;
    }

    public int getSubcontractId()
    {
        return java.nio.ByteBuffer.wrap(bytes).getInt(4);
    }

    public int getServerInstanceId()
    {
        return java.nio.ByteBuffer.wrap(bytes).getInt(8);
    }

    public byte[] getObjectId()
    {
        return java.util.Arrays.copyOfRange(bytes, 12, bytes.length);
    }

    public byte[] getBytes()
    {
        // Returns the backing array itself, so a caller that changes it also changes equals and
        // hashCode.
        return bytes;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectKey && java.util.Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(bytes);
    }

    public String toString()
    {
        return java.util.HexFormat.of().formatHex(bytes);
    }
}
