package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Runs readObject and readExternal hooks, in memory for collocated copies or over a CDR stream.
 */
public class IIOPInputStream extends java.io.ObjectInputStream
{
    public IIOPInputStream() throws java.io.IOException
    {
        super();
    }

    public Vector getCallbacks() { return null; }
    public void setByteArray(byte[] bytes) { }
    public void setCrossReferenceMap(Object map) { }
    public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass desc) { }
    public void setDeepCopyMap(IdentityHashMap map) { }
    public void setFieldsAreDeepCopied(boolean copied) { }
    public void setIsCollocated(boolean collocated) { }
    public void setIsWriteFieldsInvoked(boolean invoked) { }
    public void setMapOfMarkers(HashMap markers) { }
    public void setOrbStream(CDRReader in) { }
    public void setSerializedFieldsInfo(Object info) { }
    public void setSrcObjectAndClassDesc(Object obj, ObjectStreamClass desc) { }
    public void setUsingORB(boolean usingORB) { }
    public Object simpleReadObject(Class clz, String repositoryId, int offset) { return null; }

    void doValidation(Vector callbacks)
    {
    }
}
