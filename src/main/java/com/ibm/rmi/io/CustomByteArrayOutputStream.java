package com.ibm.rmi.io;

public class CustomByteArrayOutputStream extends java.io.ByteArrayOutputStream
{
    public byte[] getByteArray()
    {
        return buf;
    }
}
