/*
 * Wraps a byte-array key with content-based equals and hashCode, so two keys holding the same
 * bytes match in hash maps; getBytes returns the very array passed in.
 */
package com.ibm.rmi.corba;

public class UserKeyImpl implements com.ibm.CORBA.iiop.UserKey
{
    private final byte[] key;

    public UserKeyImpl(byte[] key)
    {
        this.key = key;
    }

    public byte[] getBytes()
    {
        return key;
    }

    public boolean equals(Object o)
    {
        return o instanceof UserKeyImpl && java.util.Arrays.equals(key, ((UserKeyImpl) o).key);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(key);
    }
}
