/*
 * Builds and caches, per Class, a description of how Java serialization treats it. The description
 * covers whether the class is Serializable or Externalizable, its private writeObject/readObject
 * hooks, its inherited writeReplace/readResolve, and its serializable fields with the memory
 * offsets behind them. The constructor does all the reflection once, and lookup and getSuperclass
 * reach instances only through the ClassValue cache. getValue, setValue and setValues then read
 * and write fields by offset through Unsafe. newInstance allocates an object the way
 * deserialization does and keeps the constructor it finds for later calls.
 */
package com.ibm.rmi.io;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Describes a serializable class: fields, hook methods, serialVersionUID. One per Class, cached.
 */
public class ObjectStreamClass
{
    /**
     * ClassValue computes a descriptor the first time a class is asked for and hands back that
     * same one afterwards, so the reflection in the constructor runs once per class.
     */
    private static final ClassValue CACHE = new ClassValue()
    {
        @Override
        protected Object computeValue(Class type)
        {
            return new ObjectStreamClass(type);
        }
    };
    private static final Method WRITE_EXTERNAL, READ_EXTERNAL;
    private static final sun.misc.Unsafe UNSAFE;

    static {
        // Unsafe is taken from its static theUnsafe field. Any reflective failure here makes the
        // class fail to initialize, since nothing below works without these three values.
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe)f.get(null);
            WRITE_EXTERNAL = Externalizable.class.getMethod("writeExternal", ObjectOutput.class);
            READ_EXTERNAL = Externalizable.class.getMethod("readExternal", ObjectInput.class);
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Class cl;
    private final boolean serializable, externalizable;
    private final java.io.ObjectStreamClass jdkDesc;
    private final Method writeObject, readObject, writeReplace, readResolve;
    private final ObjectStreamField[] fields;
    // Offsets of the fields behind fields, -1 where serialPersistentFields names no field.
    private final long[] offsets;
    /**
     * Filled lazily by newInstance; volatile so that a constructor stored by one thread is seen
     * whole by others.
     */
    private volatile Constructor ctor;

    private ObjectStreamClass(Class cl)
    {
        this.cl = cl;
        serializable = Serializable.class.isAssignableFrom(cl);
        externalizable = Externalizable.class.isAssignableFrom(cl);
        jdkDesc = java.io.ObjectStreamClass.lookup(cl);
        // Externalizable classes write their own data, so only plain Serializable classes get
        // writeObject/readObject hooks; writeReplace and readResolve apply to both kinds.
        boolean hooks = serializable && !externalizable;
        writeObject = hooks ? privateHook(cl, "writeObject", ObjectOutputStream.class) : null;
        readObject = hooks ? privateHook(cl, "readObject", ObjectInputStream.class) : null;
        writeReplace = serializable ? inheritedHook(cl, "writeReplace") : null;
        readResolve = serializable ? inheritedHook(cl, "readResolve") : null;
        // The JDK lookup gives null for a class that is not serializable, which leaves no stream
        // fields.
        fields = jdkDesc == null ? new ObjectStreamField[0] : jdkDesc.getFields();
        offsets = new long[fields.length];
        // Each stream field gets the offset of a field declared in cl itself with the same name,
        // non-static and of exactly the same type. For example, a stream field "count" of type int
        // over a declared long count stays -1, as does a name declared only in a superclass.
        for (int i = 0; i < fields.length; i++) {
            offsets[i] = -1;
            try {
                Field f = cl.getDeclaredField(fields[i].getName());
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == fields[i].getType())
                    offsets[i] = UNSAFE.objectFieldOffset(f);
            }
            catch (NoSuchFieldException e) {
            }
        }
    }

    /**
     * Every call for one class returns the same instance, built on the first call.
     */
    public static ObjectStreamClass lookup(Class clz, short major, short minor)
    {
        return (ObjectStreamClass)CACHE.get(clz);
    }

    /**
     * A hook counts only if cl itself declares it with exactly that parameter, private, non-static
     * and returning void. A public writeObject, for example, yields null.
     */
    private static Method privateHook(Class cl, String name, Class arg)
    {
        try {
            Method m = cl.getDeclaredMethod(name, arg);
            int mods = m.getModifiers();
            return m.getReturnType() != Void.TYPE || !Modifier.isPrivate(mods) || Modifier.isStatic(mods) ? null : m;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    // writeReplace/readResolve as serialization finds them: inherited unless private or out of package.
    private static Method inheritedHook(Class cl, String name)
    {
        // The first class up the chain that declares the method decides, and the search returns
        // there. It gives null if that method does not return Object, is static or abstract, or,
        // when found in a superclass, is private or package-private in another package.
        for (Class c = cl; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                int mods = m.getModifiers();
                return m.getReturnType() != Object.class || Modifier.isStatic(mods) || Modifier.isAbstract(mods)
                    || c != cl && (Modifier.isPrivate(mods) || !Modifier.isPublic(mods) && !Modifier.isProtected(mods)
                        && !c.getPackageName().equals(cl.getPackageName())) ? null : m;
            }
            catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    public Class forClass() { return cl; }
    public Class getType() { return cl; }
    public String getName() { return cl.getName(); }

    public ObjectStreamClass getSuperclass()
    {
        // Null for a class with no superclass, such as Object or an interface.
        return cl.getSuperclass() == null ? null : (ObjectStreamClass)CACHE.get(cl.getSuperclass());
    }

    public long getSerialVersionUID(boolean computed)
    {
        // 0 when the JDK keeps no descriptor for the class.
        return jdkDesc == null ? 0L : jdkDesc.getSerialVersionUID();
    }

    public boolean isSerializable() { return serializable; }
    public boolean isExternalizable() { return externalizable; }
    /**
     * Custom marshaling means the class writes its own data, through writeObject or writeExternal.
     */
    public boolean isCustomMarshaled() { return writeObject != null || externalizable; }
    public boolean hasWriteReplace() { return writeReplace != null; }
    public boolean hasReadResolve() { return readResolve != null; }
    public boolean hasWriteObjectMethod() { return writeObject != null; }
    public boolean hasReadObjectMethod() { return readObject != null; }
    public Method getWriteReplaceMethod() { return accessible(writeReplace); }
    public Method getReadResolveMethod() { return accessible(readResolve); }
    public Method getWriteObjectMethod() { return accessible(writeObject); }
    public Method getReadObjectMethod() { return accessible(readObject); }

    // Made accessible when first run: a JDK class's private hook needs its package opened.
    private static Method accessible(Method m)
    {
        // Set on each call, so the returned Method can be invoked even when it is private.
        if (m != null)
            m.setAccessible(true);
        return m;
    }
    public Method getWriteExternalMethod() { return externalizable ? WRITE_EXTERNAL : null; }
    public Method getReadExternalMethod() { return externalizable ? READ_EXTERNAL : null; }

    /**
     * The serializable fields of this level in stream order (primitives, then objects, by name).
     */
    public ObjectStreamField[] getStreamFields()
    {
        // The array itself is returned and shared by all callers.
        return fields;
    }

    public boolean hasField(int i)
    {
        // False where serialPersistentFields names a field with no matching declared field;
        // getValue and setValue must not be used with such an index.
        return offsets[i] >= 0;
    }

    /**
     * The index of the stream field of that name backed by a field, else -1.
     */
    public int fieldIndex(String name)
    {
        // A name matched only by stream fields without a backing field gives -1.
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName().equals(name) && hasField(i))
                return i;
        return -1;
    }

    /**
     * Field i of obj, boxed when primitive. Fields are reached as serialization reaches them,
     * so JDK classes need no opened packages for this.
     */
    public Object getValue(Object obj, int i)
    {
        // The type code picks the Unsafe accessor, and array and object types ('[' and 'L') fall
        // to getObject. i must satisfy hasField(i).
        long o = offsets[i];
        switch (fields[i].getTypeCode()) {
        case 'Z': return UNSAFE.getBoolean(obj, o);
        case 'B': return UNSAFE.getByte(obj, o);
        case 'C': return UNSAFE.getChar(obj, o);
        case 'S': return UNSAFE.getShort(obj, o);
        case 'I': return UNSAFE.getInt(obj, o);
        case 'J': return UNSAFE.getLong(obj, o);
        case 'F': return UNSAFE.getFloat(obj, o);
        case 'D': return UNSAFE.getDouble(obj, o);
        default: return UNSAFE.getObject(obj, o);
        }
    }

    public void setValue(Object obj, int i, Object v)
    {
        // Primitive values must come boxed in exactly the matching wrapper: an Integer for a 'J'
        // field throws ClassCastException, and null throws NullPointerException. Object values are
        // cast to the field's declared type first.
        long o = offsets[i];
        ObjectStreamField f = fields[i];
        switch (f.getTypeCode()) {
        case 'Z': UNSAFE.putBoolean(obj, o, (Boolean)v); break;
        case 'B': UNSAFE.putByte(obj, o, (Byte)v); break;
        case 'C': UNSAFE.putChar(obj, o, (Character)v); break;
        case 'S': UNSAFE.putShort(obj, o, (Short)v); break;
        case 'I': UNSAFE.putInt(obj, o, (Integer)v); break;
        case 'J': UNSAFE.putLong(obj, o, (Long)v); break;
        case 'F': UNSAFE.putFloat(obj, o, (Float)v); break;
        case 'D': UNSAFE.putDouble(obj, o, (Double)v); break;
        default:
            UNSAFE.putObject(obj, o, f.getType().cast(v));
        }
    }

    /**
     * Sets the fields of obj named in values, as defaultReadObject does after writeFields.
     */
    public void setValues(Object obj, java.util.Map values)
    {
        // Fields absent from the map, or with no backing field, keep their current values.
        for (int i = 0; i < fields.length; i++)
            if (hasField(i) && values.containsKey(fields[i].getName()))
                setValue(obj, i, values.get(fields[i].getName()));
    }

    /**
     * A new instance as deserialization makes it: the public no-arg constructor of an
     * Externalizable class, else that of the first non-serializable superclass.
     */
    public Object newInstance() throws Exception
    {
        // Two threads may both look up the constructor on first use; each stores an equal one, so
        // the race only repeats work.
        Constructor c = ctor;
        if (c == null) {
            // Here the no-arg constructor declared by cl itself is used, whatever its access,
            // after setAccessible.
            if (externalizable || !serializable) {
                c = cl.getDeclaredConstructor();
                c.setAccessible(true);
            }
            else if ((c = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(cl)) == null)
                throw new java.io.InvalidClassException(cl.getName(), "no valid constructor");
            // Cached only once found; an exception above leaves ctor null, so the next call tries
            // again.
            ctor = c;
        }
        return c.newInstance();
    }
}
