package com.ibm.rmi.util;

public final class ClassCache
{
    private ClassCache()
    {
    }

    public static Class _get(String name, ClassLoader loader)
    {
        return null;
    }
}
