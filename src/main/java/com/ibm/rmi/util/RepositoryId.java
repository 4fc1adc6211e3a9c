package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

/**
 * RMI repository ids of Java types: RMI:name:hash:serialVersionUID.
 */
public final class RepositoryId
{
    private RepositoryId()
    {
    }

    /**
     * The hash part is 0 for non-serializable types, 1 for Externalizable ones, and stands in as
     * the serialVersionUID otherwise.
     */
    public static String createForJavaType(Class clz)
    {
        ObjectStreamClass desc = ObjectStreamClass.lookup(clz, (short)0, (short)0);
        long suid = desc.getSerialVersionUID(false);
        long hash = desc.isExternalizable() ? 1 : clz.isInterface() || !desc.isSerializable() ? 0 : suid;
        return String.format("RMI:%s:%016X:%016X", clz.getName(), hash, suid);
    }

    /**
     * The class name of an RMI repository id, else null.
     */
    public static String getClassName(String repositoryId)
    {
        if (repositoryId == null || !repositoryId.startsWith("RMI:"))
            return null;
        int end = repositoryId.indexOf(':', 4);
        return repositoryId.substring(4, end < 0 ? repositoryId.length() : end);
    }
}
