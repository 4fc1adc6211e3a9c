package com.ibm.rmi.util;

public final class RepositoryId
{
    private RepositoryId()
    {
    }

    public static String createForJavaType(Class clz)
    {
        return "RMI:" + clz.getName();
    }
}
