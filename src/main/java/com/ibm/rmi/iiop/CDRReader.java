package com.ibm.rmi.iiop;

/**
 * Reads CDR in either byte order.
 */
public abstract class CDRReader extends org.omg.CORBA_2_3.portable.InputStream
{
    public static final java.io.Serializable PENDING_READ = new java.io.Serializable() { };

    public void closeBuffer()
    {
    }

    public java.io.Serializable fast_read_value()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("fast_read_value", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void post_fast_read_value(boolean prevIsChunked)
    {
    }

    public boolean getPrevIsChunked()
    {
        return false;
    }

    public String getRepositoryIDString()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("getRepositoryIDString", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public Class getValueClass()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("getValueClass", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int get_offset()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_offset", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void setClassLoader(ClassLoader loader)
    {
    }

    public void setIsCollocated(boolean collocated)
    {
    }
}
