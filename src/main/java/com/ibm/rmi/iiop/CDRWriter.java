package com.ibm.rmi.iiop;

/**
 * TypeCodes, Anys, object references, values and encapsulations over the encoder.
 */
public abstract class CDRWriter extends EncoderOutputStream
{
    public static final int PENDING_WRITE = -2;

    public void close()
    {
    }

    public int fastWriteVal(java.io.Serializable value)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("fastWriteVal", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public void postFastWriteVal(boolean prevMustChunk)
    {
    }

    public boolean getPrevMustChunk()
    {
        return false;
    }

    public abstract void setCodeSets(int charCodeSet, int wcharCodeSet);

    public void setIsCollocated(boolean collocated)
    {
    }

    public void setPartnerVersion(int version)
    {
    }

    public void setStreamFormatVersion(byte version)
    {
    }
}
