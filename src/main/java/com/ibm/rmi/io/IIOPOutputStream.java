package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRWriter;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Runs writeObject and writeExternal hooks, in memory for collocated copies or over a CDR stream.
 */
public class IIOPOutputStream extends java.io.ObjectOutputStream
{
    public IIOPOutputStream() throws java.io.IOException
    {
        super();
    }

    public Object getCrossReferenceMap() { return null; }
    public CustomByteArrayOutputStream getCustomOutputStream() { return null; }
    public boolean getFieldsDeepCopied() { return false; }
    public HashMap getMapOfMarkers() { return null; }
    public Object getSerializedFieldsInfo() { return null; }
    public boolean isWriteFieldsInvoked() { return false; }
    public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass desc) { }
    public void setDeepCopyMap(IdentityHashMap map) { }
    public void setDestObjectClassDescAndClassLoader(Object dest, ObjectStreamClass desc, ClassLoader loader) { }
    public void setFormatVersion(byte version) { }
    public void setIsCollocated(boolean collocated) { }
    public void setOrbStream(CDRWriter out) { }
    public void setUsingORB(boolean usingORB) { }
    public void setWriteObjectOnlyPresent(boolean only) { }
    public void simpleWriteObject(Object obj) { }
}
