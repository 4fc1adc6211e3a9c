/*
 * Reads Java serialization state in one of two modes chosen by usingORB: from a CDR reader when
 * values come over IIOP, or, for collocated copies, from the byte array and marker map that
 * IIOPOutputStream filled. simpleReadObject allocates the object, registers it at its header
 * offset, and runs readExternal or, for each class level from the topmost serializable superclass
 * down, readObject or defaultReadObject. For a collocated read the caller must first pass in the
 * bytes, markers, put values, source object and flags through the setters, because
 * defaultReadObject and readFields choose between put values and a deep copy from the source. Each
 * primitive read goes to whichever source the mode selects.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.util.DeepCopier;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputValidation;
import java.io.ObjectStreamField;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * Runs readObject and readExternal hooks, in memory for collocated copies or over a CDR stream.
 * Collocated, objects are read back from the writer's markers and primitives from its bytes;
 * fields come from the writer's copy or put values, or are copied from the source object.
 */
public class IIOPInputStream extends java.io.ObjectInputStream
{
    private CDRReader orbStream;
    /**
     * writeFieldsInvoked says the writer used writeFields, so putValues holds the fields;
     * fieldsDeepCopied says the fields were already copied from srcObj.
     */
    private boolean usingORB, writeFieldsInvoked, fieldsDeepCopied;
    private Object curObj, srcObj;
    private ObjectStreamClass curDesc, srcDesc;
    private IdentityHashMap deepCopyMap;
    /**
     * Maps each integer marker the writer put in the bytes to the object copy it stands for.
     */
    private HashMap markers;
    private Map putValues;
    private DataInputStream data;
    /**
     * Each entry is an array of the validation object and its boxed priority; the vector is made
     * by the first registerValidation.
     */
    private Vector callbacks;

    public IIOPInputStream() throws IOException
    {
        // Starting with an empty buffer means a collocated read before setByteArray meets end of
        // stream rather than a null stream.
        setByteArray(null);
    }

    public Vector getCallbacks() { return callbacks; }
    public void setCrossReferenceMap(Object map) { }
    public void setDeepCopyMap(IdentityHashMap map) { deepCopyMap = map; }
    public void setFieldsAreDeepCopied(boolean copied) { fieldsDeepCopied = copied; }
    public void setIsCollocated(boolean collocated) { }
    public void setIsWriteFieldsInvoked(boolean invoked) { writeFieldsInvoked = invoked; }
    public void setMapOfMarkers(HashMap markers) { this.markers = markers; }
    public void setOrbStream(CDRReader in) { orbStream = in; }
    public void setSerializedFieldsInfo(Object info) { putValues = (Map)info; }
    public void setUsingORB(boolean usingORB) { this.usingORB = usingORB; }

    public void setByteArray(byte[] bytes)
    {
        data = new DataInputStream(new ByteArrayInputStream(bytes == null ? new byte[0] : bytes));
    }

    public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass desc)
    {
        curObj = obj;
        curDesc = desc;
    }

    public void setSrcObjectAndClassDesc(Object obj, ObjectStreamClass desc)
    {
        srcObj = obj;
        srcDesc = desc;
    }

    static MARSHAL marshal(Exception e)
    {
        // Reflection wraps what a readObject or writeObject hook throws in
        // InvocationTargetException; the target is unwrapped so an inner MARSHAL passes through as
        // is and any other exception becomes the new MARSHAL's cause.
        Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
        if (t instanceof MARSHAL)
            return (MARSHAL)t;
        MARSHAL m = new MARSHAL(t.toString(), 1229125809, CompletionStatus.COMPLETED_NO);
        m.initCause(t);
        return m;
    }

    /**
     * Reads the state of a Java value of class clz whose header was read at offset, mirroring
     * IIOPOutputStream.simpleWriteObject; runs registered validations and readResolve.
     */
    public Object simpleReadObject(Class clz, String repositoryId, int offset)
    {
        try {
            if (clz.isArray()) {
                // The length is read first, then the elements; the array is registered at its
                // offset before any element is read.
                Object arr = Array.newInstance(clz.getComponentType(), orbStream.read_long());
                orbStream.registerValue(offset, arr);
                // ObjectStreamField yields the one-letter type code of the component, e.g. 'I' for
                // int[]; object components get 'L' or '[', which readValue reads as objects.
                char code = new ObjectStreamField("", clz.getComponentType()).getTypeCode();
                for (int i = 0; i < Array.getLength(arr); i++)
                    Array.set(arr, i, readValue(code));
                return arr;
            }
            if (clz.isEnum())
                return Enum.valueOf(clz, orbStream.read_wstring());
            ObjectStreamClass desc = ObjectStreamClass.lookup(clz, (short)0, (short)0);
            Object obj = desc.newInstance();
            // The object is registered before its hooks run, and thus before any of its fields are
            // read.
            orbStream.registerValue(offset, obj);
            if (obj instanceof Externalizable)
                ((Externalizable)obj).readExternal(this);
            else {
                Stack levels = new Stack();
                // Levels are pushed from the class upward and popped top down, e.g. for C extends
                // B extends A, all serializable, A's state is read first, then B's, then C's; the
                // walk stops at the first superclass that isn't serializable.
                for (ObjectStreamClass d = desc; d != null && d.isSerializable(); d = d.getSuperclass())
                    levels.push(d);
                while (!levels.empty()) {
                    setCurrentObjectAndClassDesc(obj, (ObjectStreamClass)levels.pop());
                    if (curDesc.hasReadObjectMethod())
                        curDesc.getReadObjectMethod().invoke(obj, this);
                    else
                        defaultReadObject();
                }
                // Validations run once after every level has been read, not after each level.
                if (callbacks != null)
                    doValidation(callbacks);
            }
            // The readResolve result is registered at the same offset, replacing the object read.
            if (desc.hasReadResolve()) {
                obj = desc.getReadResolveMethod().invoke(obj);
                orbStream.registerValue(offset, obj);
            }
            return obj;
        }
        catch (Exception e) {
            throw marshal(e);
        }
    }

    /**
     * Runs the callbacks once, highest priority first, in the given order among equals.
     */
    void doValidation(Vector validationCallbacks) throws InvalidObjectException
    {
        Object[] cbs = validationCallbacks.toArray();
        // Sorts by priority, highest first; Arrays.sort on objects is stable, so equal priorities
        // keep registration order, e.g. priorities 0, 5, 5 run as the first 5, the second 5, then
        // 0.
        Arrays.sort(cbs, (a, b) -> Integer.compare((Integer)((Object[])b)[1], (Integer)((Object[])a)[1]));
        for (Object cb : cbs)
            ((ObjectInputValidation)((Object[])cb)[0]).validateObject();
    }

    @Override
    public void registerValidation(ObjectInputValidation obj, int prio)
    {
        if (callbacks == null)
            callbacks = new Vector();
        callbacks.add(new Object[] { obj, prio });
    }

    @Override
    protected Object readObjectOverride() throws IOException
    {
        // Collocated, the next int is a marker written by IIOPOutputStream.writeObjectOverride and
        // the map gives back its copy; a marker not in the map yields null.
        return usingORB ? orbStream.read_abstract_interface() : markers.get(data.readInt());
    }

    @Override
    public Object readUnshared() throws IOException
    {
        // Unshared reads are handled exactly like shared ones.
        return readObjectOverride();
    }

    // Collocated: this level's fields are copied from the source unless the writer did so.
    private void copyFields() throws IOException
    {
        // Once the flag is set, by this method or by the writer through setFieldsAreDeepCopied,
        // later calls copy nothing.
        if (!fieldsDeepCopied) {
            try {
                // The ORB passed to the copier is null when no CDR reader was set.
                DeepCopier.getInstance(false).performDeepCopy(srcObj, curObj, curObj.getClass().getClassLoader(),
                    orbStream == null ? null : orbStream.orb(), deepCopyMap, srcObj.getClass(), srcDesc, curDesc);
            }
            catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            fieldsDeepCopied = true;
        }
    }

    @Override
    public void defaultReadObject() throws IOException
    {
        // With the ORB every stream field is read in order to keep the stream position, but only
        // fields the local class has are stored; a field the class lacks is read and dropped.
        ObjectStreamField[] sf = curDesc.getStreamFields();
        for (int i = 0; usingORB && i < sf.length; i++) {
            Object v = readValue(sf[i].getTypeCode());
            if (curDesc.hasField(i))
                curDesc.setValue(curObj, i, v);
        }
        // Collocated, the writer's put values are set into the fields when writeFields was used;
        // otherwise the fields are deep copied from the source.
        if (!usingORB && writeFieldsInvoked)
            curDesc.setValues(curObj, putValues);
        else if (!usingORB)
            copyFields();
    }

    @Override
    public GetField readFields() throws IOException
    {
        HashMap values = new HashMap();
        ObjectStreamClass desc = curDesc;
        ObjectStreamField[] sf = desc.getStreamFields();
        // With put values, only fields that were put appear, and any other field is reported as
        // defaulted.
        if (!usingORB && writeFieldsInvoked)
            values.putAll(putValues);
        else if (!usingORB)
            copyFields();
        // Without put values, the values are read back from curObj after the copy, which is why
        // copyFields runs first.
        for (int i = 0; i < sf.length; i++)
            if (usingORB)
                values.put(sf[i].getName(), readValue(sf[i].getTypeCode()));
            else if (!writeFieldsInvoked && desc.hasField(i))
                values.put(sf[i].getName(), desc.getValue(curObj, i));
        return new GetField()
        {
            public java.io.ObjectStreamClass getObjectStreamClass() { return java.io.ObjectStreamClass.lookup(desc.forClass()); }
            // A name not in the map is defaulted, and its get returns the caller's default.
            public boolean defaulted(String name) { return !values.containsKey(name); }
            private Object value(String name, Object val) { return values.getOrDefault(name, val); }
            // The stored box must match the requested type; for example, asking get(name, int) for
            // a field stored as a Long throws ClassCastException.
            public boolean get(String name, boolean val) { return (Boolean)value(name, val); }
            public byte get(String name, byte val) { return (Byte)value(name, val); }
            public char get(String name, char val) { return (Character)value(name, val); }
            public short get(String name, short val) { return (Short)value(name, val); }
            public int get(String name, int val) { return (Integer)value(name, val); }
            public long get(String name, long val) { return (Long)value(name, val); }
            public float get(String name, float val) { return (Float)value(name, val); }
            public double get(String name, double val) { return (Double)value(name, val); }
            public Object get(String name, Object val) { return value(name, val); }
        };
    }

    Object readValue(char code) throws IOException
    {
        switch (code) {
        case 'Z': return readBoolean();
        case 'B': return readByte();
        case 'C': return readChar();
        case 'S': return readShort();
        case 'I': return readInt();
        case 'J': return readLong();
        case 'F': return readFloat();
        case 'D': return readDouble();
        // Any other code, 'L' or '[', is an object.
        default: return readObjectOverride();
        }
    }

    @Override
    public int read() throws IOException
    {
        // The CDR octet is masked to 0..255 so it can't be mistaken for -1, the end-of-stream
        // result that the byte buffer gives.
        return usingORB ? orbStream.read_octet() & 0xff : data.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (!usingORB)
            return data.read(b, off, len);
        orbStream.read_octet_array(b, off, len);
        // The full length is reported as read; a short read would have thrown in the CDR reader
        // rather than returned less.
        return len;
    }

    @Override
    public int available() throws IOException
    {
        // The CDR source always reports zero bytes available.
        return usingORB ? 0 : data.available();
    }

    @Override
    public void close()
    {
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return usingORB ? orbStream.read_boolean() : data.readBoolean();
    }

    @Override
    public byte readByte() throws IOException
    {
        return usingORB ? orbStream.read_octet() : data.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        // Masking turns a byte of -1 into 255.
        return readByte() & 0xff;
    }

    @Override
    public char readChar() throws IOException
    {
        // A Java char travels as an IDL wchar.
        return usingORB ? orbStream.read_wchar() : data.readChar();
    }

    @Override
    public short readShort() throws IOException
    {
        return usingORB ? orbStream.read_short() : data.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xffff;
    }

    @Override
    public int readInt() throws IOException
    {
        // A Java int is an IDL long, and a Java long an IDL long long.
        return usingORB ? orbStream.read_long() : data.readInt();
    }

    @Override
    public long readLong() throws IOException
    {
        return usingORB ? orbStream.read_longlong() : data.readLong();
    }

    @Override
    public float readFloat() throws IOException
    {
        return usingORB ? orbStream.read_float() : data.readFloat();
    }

    @Override
    public double readDouble() throws IOException
    {
        return usingORB ? orbStream.read_double() : data.readDouble();
    }

    @Override
    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        if (usingORB)
            orbStream.read_octet_array(b, off, len);
        else
            data.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int len) throws IOException
    {
        // With the ORB, skipping reads len bytes into a scratch array and drops them.
        return usingORB ? read(new byte[len], 0, len) : data.skipBytes(len);
    }

    @Override
    @Deprecated
    public String readLine() throws IOException
    {
        return data.readLine();
    }

    @Override
    public String readUTF() throws IOException
    {
        // With the ORB, UTF strings are read as wide strings.
        return usingORB ? orbStream.read_wstring() : data.readUTF();
    }
}
