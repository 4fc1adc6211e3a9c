/*
 * Writes Java serialization state in the mode chosen by usingORB: to a CDR writer for IIOP, or,
 * for collocated copies, by building what IIOPInputStream later reads. Collocated, each distinct
 * object written is deep copied once and stands as an integer marker in the byte buffer, the
 * marker map takes each marker to its copy, and defaultWriteObject copies the current object's
 * fields straight into destObj; the reader gets these through the getters. simpleWriteObject walks
 * the serializable levels from the topmost superclass down, calling writeObject or
 * defaultWriteObject on each, and turns any failure into MARSHAL.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.DeepCopier;
import com.ibm.rmi.util.FastPathForCollocated;

import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Runs writeObject and writeExternal hooks, in memory for collocated copies or over a CDR stream.
 * Collocated, defaultWriteObject copies the fields straight into the destination, objects become
 * markers of their copies and primitives go to a byte array; with the ORB, all goes to the CDR stream.
 */
public class IIOPOutputStream extends java.io.ObjectOutputStream
{
    private CDRWriter orbStream;
    /**
     * writeObjectOnly makes object writes record nothing and sends put values straight into
     * destObj.
     */
    private boolean usingORB, writeObjectOnly, writeFieldsInvoked, fieldsDeepCopied;
    private Object curObj, destObj;
    private ObjectStreamClass curDesc, destDesc;
    private ClassLoader loader;
    private IdentityHashMap deepCopyMap;
    /**
     * Holds the primitives and markers written collocated; the reader receives them through
     * getCustomOutputStream.
     */
    private final CustomByteArrayOutputStream bytes = new CustomByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(bytes);
    private final HashMap markers = new HashMap();
    /**
     * Identity map from each original object to its marker, so an object written twice gets one
     * marker and one copy, and shared references stay shared in the copy.
     */
    private final IdentityHashMap crossRefs = new IdentityHashMap();
    /**
     * The map made by the last putFields call; null until putFields is called.
     */
    private HashMap putValues;

    public IIOPOutputStream() throws IOException
    {
    }

    public Object getCrossReferenceMap() { return crossRefs; }
    public CustomByteArrayOutputStream getCustomOutputStream() { return bytes; }
    public boolean getFieldsDeepCopied() { return fieldsDeepCopied; }
    public HashMap getMapOfMarkers() { return markers; }
    public Object getSerializedFieldsInfo() { return putValues; }
    public boolean isWriteFieldsInvoked() { return writeFieldsInvoked; }
    public void setDeepCopyMap(IdentityHashMap map) { deepCopyMap = map; }
    public void setFormatVersion(byte version) { }
    public void setIsCollocated(boolean collocated) { }
    public void setOrbStream(CDRWriter out) { orbStream = out; }
    public void setUsingORB(boolean usingORB) { this.usingORB = usingORB; }
    public void setWriteObjectOnlyPresent(boolean only) { writeObjectOnly = only; }

    public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass desc)
    {
        curObj = obj;
        curDesc = desc;
    }

    public void setDestObjectClassDescAndClassLoader(Object dest, ObjectStreamClass desc, ClassLoader loader)
    {
        destObj = dest;
        destDesc = desc;
        this.loader = loader;
    }

    /**
     * Writes the state of a Java value (its header is already written) to the CDR stream:
     * array elements, an enum's name, writeExternal, or each serializable level from the top.
     */
    public void simpleWriteObject(Object obj)
    {
        try {
            Class cl = obj.getClass();
            if (cl.isArray()) {
                int len = java.lang.reflect.Array.getLength(obj);
                char code = new ObjectStreamField("", cl.getComponentType()).getTypeCode();
                // The length comes before the elements, as simpleReadObject expects.
                orbStream.write_long(len);
                for (int i = 0; i < len; i++)
                    writeValue(code, java.lang.reflect.Array.get(obj, i));
                return;
            }
            if (obj instanceof Enum) {
                // An enum is sent as its constant name only.
                orbStream.write_wstring(((Enum)obj).name());
                return;
            }
            if (obj instanceof Externalizable) {
                ((Externalizable)obj).writeExternal(this);
                return;
            }
            Stack levels = new Stack();
            // The walk stops at the first superclass that isn't serializable; levels then pop from
            // the top down.
            for (ObjectStreamClass d = ObjectStreamClass.lookup(cl, (short)0, (short)0); d != null && d.isSerializable(); d = d.getSuperclass())
                levels.push(d);
            while (!levels.empty()) {
                setCurrentObjectAndClassDesc(obj, (ObjectStreamClass)levels.pop());
                if (curDesc.hasWriteObjectMethod())
                    curDesc.getWriteObjectMethod().invoke(obj, this);
                else
                    defaultWriteObject();
            }
        }
        catch (Exception e) {
            throw IIOPInputStream.marshal(e);
        }
    }

    private org.omg.CORBA.ORB orb()
    {
        // Null when no CDR writer was set.
        return orbStream == null ? null : orbStream.orb();
    }

    private Object copy(Object obj)
    {
        return FastPathForCollocated.deepCopy(obj, loader, orb(), deepCopyMap, obj == null ? null : obj.getClass(), false);
    }

    /**
     * Collocated: copies the object and writes the marker of its copy. With the ORB: an abstract
     * interface (object reference or value).
     */
    @Override
    protected void writeObjectOverride(Object obj) throws IOException
    {
        if (usingORB) {
            orbStream.write_abstract_interface(obj);
            return;
        }
        // Objects are not recorded: no copy is made and not even a marker is written.
        if (writeObjectOnly)
            return;
        Integer marker = (Integer)crossRefs.get(obj);
        if (marker == null) {
            // Markers count up from 0 in order of first write, e.g. the first new object gets 0
            // and the second 1; an object seen before reuses its marker.
            marker = markers.size();
            crossRefs.put(obj, marker);
            markers.put(marker, copy(obj));
        }
        // The marker is written each time, even for an object already seen.
        data.writeInt(marker);
    }

    @Override
    public void writeUnshared(Object obj) throws IOException
    {
        // Unshared writes are handled exactly like shared ones.
        writeObjectOverride(obj);
    }

    @Override
    public void defaultWriteObject() throws IOException
    {
        if (usingORB) {
            ObjectStreamField[] sf = curDesc.getStreamFields();
            for (int i = 0; i < sf.length; i++)
                writeValue(sf[i].getTypeCode(), curDesc.hasField(i) ? curDesc.getValue(curObj, i) : null);
        }
        else if (!fieldsDeepCopied) {
            try {
                DeepCopier.getInstance(false).performDeepCopy(curObj, destObj, loader, orb(), deepCopyMap, curObj.getClass(), curDesc, destDesc);
            }
            catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            fieldsDeepCopied = true;
        }
    }

    @Override
    public PutField putFields()
    {
        HashMap values = new HashMap();
        // Only the latest map is kept; a second putFields replaces the first.
        putValues = values;
        return new PutField()
        {
            public void put(String name, boolean val) { values.put(name, val); }
            public void put(String name, byte val) { values.put(name, val); }
            public void put(String name, char val) { values.put(name, val); }
            public void put(String name, short val) { values.put(name, val); }
            public void put(String name, int val) { values.put(name, val); }
            public void put(String name, long val) { values.put(name, val); }
            public void put(String name, float val) { values.put(name, val); }
            public void put(String name, double val) { values.put(name, val); }
            public void put(String name, Object val) { values.put(name, val); }
            @Deprecated
            public void write(java.io.ObjectOutput out) throws IOException
            {
                // The given output is ignored; the values go to this stream.
                writeFields();
            }
        };
    }

    /**
     * Collocated, the put values are copied for the reader; with the ORB they are written in
     * stream field order, defaults for those not put.
     */
    @Override
    public void writeFields() throws IOException
    {
        if (usingORB) {
            ObjectStreamField[] sf = curDesc.getStreamFields();
            for (int i = 0; i < sf.length; i++)
                writeValue(sf[i].getTypeCode(), putValues.get(sf[i].getName()));
            return;
        }
        // Each put value is replaced by a deep copy so the reader doesn't share the sender's
        // objects.
        writeFieldsInvoked = true;
        putValues.replaceAll((name, v) -> copy(v));
        // No readObject will take them, so they go into the fields as defaultReadObject would.
        if (writeObjectOnly)
            destDesc.setValues(destObj, putValues);
    }

    void writeValue(char code, Object v) throws IOException
    {
        switch (code) {
        // Null stands for a field with no value, which primitives write as false or 0.
        case 'Z': writeBoolean(v != null && (Boolean)v); break;
        case 'B': writeByte(v == null ? 0 : (Byte)v); break;
        case 'C': writeChar(v == null ? 0 : (Character)v); break;
        case 'S': writeShort(v == null ? 0 : (Short)v); break;
        case 'I': writeInt(v == null ? 0 : (Integer)v); break;
        case 'J': writeLong(v == null ? 0 : (Long)v); break;
        case 'F': writeFloat(v == null ? 0 : (Float)v); break;
        case 'D': writeDouble(v == null ? 0 : (Double)v); break;
        // Object and array fields ('L' and '[') are written as objects.
        default: writeObjectOverride(v);
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        // Only the low byte of the int is written, as with writeByte.
        writeByte(b);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (usingORB)
            orbStream.write_octet_array(b, off, len);
        else
            data.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException
    {
        if (usingORB)
            orbStream.write_boolean(v);
        else
            data.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException
    {
        if (usingORB)
            orbStream.write_octet((byte)v);
        else
            data.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException
    {
        if (usingORB)
            orbStream.write_short((short)v);
        else
            data.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException
    {
        if (usingORB)
            orbStream.write_wchar((char)v);
        else
            data.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException
    {
        if (usingORB)
            orbStream.write_long(v);
        else
            data.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException
    {
        if (usingORB)
            orbStream.write_longlong(v);
        else
            data.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException
    {
        if (usingORB)
            orbStream.write_float(v);
        else
            data.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException
    {
        if (usingORB)
            orbStream.write_double(v);
        else
            data.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException
    {
        // Only the low byte of each char is written.
        for (int i = 0; i < s.length(); i++)
            writeByte(s.charAt(i));
    }

    @Override
    public void writeChars(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    @Override
    public void writeUTF(String s) throws IOException
    {
        // With the ORB, UTF strings are written as wide strings.
        if (usingORB)
            orbStream.write_wstring(s);
        else
            data.writeUTF(s);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    /**
     * Nothing is cleared, so the markers and cross references stay in place for the life of the
     * stream.
     */
    @Override
    public void reset()
    {
    }
}
