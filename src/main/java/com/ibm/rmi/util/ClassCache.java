package com.ibm.rmi.util;

/**
 * Finds a class by name in a loader, without initializing it.
 */
public final class ClassCache
{
    private ClassCache()
    {
    }

    public static Class _get(String name, ClassLoader loader)
    {
        try {
            return Class.forName(name, false, loader);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }
}
