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
    private static final ClassValue CACHE = new ClassValue()
    {
        @Override
        protected Object computeValue(Class type)
        {
            return new ObjectStreamClass(type);
        }
    };
    private static final Method WRITE_EXTERNAL, READ_EXTERNAL;

    static {
        try {
            WRITE_EXTERNAL = Externalizable.class.getMethod("writeExternal", ObjectOutput.class);
            READ_EXTERNAL = Externalizable.class.getMethod("readExternal", ObjectInput.class);
        }
        catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Class cl;
    private final boolean serializable, externalizable;
    private final java.io.ObjectStreamClass jdkDesc;
    private final Method writeObject, readObject, writeReplace, readResolve;
    private ObjectStreamField[] streamFields;
    private Field[] fields;
    private Constructor ctor;

    private ObjectStreamClass(Class cl)
    {
        this.cl = cl;
        serializable = Serializable.class.isAssignableFrom(cl);
        externalizable = Externalizable.class.isAssignableFrom(cl);
        jdkDesc = java.io.ObjectStreamClass.lookup(cl);
        boolean hooks = serializable && !externalizable;
        writeObject = hooks ? privateHook(cl, "writeObject", ObjectOutputStream.class) : null;
        readObject = hooks ? privateHook(cl, "readObject", ObjectInputStream.class) : null;
        writeReplace = serializable ? inheritedHook(cl, "writeReplace") : null;
        readResolve = serializable ? inheritedHook(cl, "readResolve") : null;
    }

    public static ObjectStreamClass lookup(Class clz, short major, short minor)
    {
        return (ObjectStreamClass)CACHE.get(clz);
    }

    private static Method privateHook(Class cl, String name, Class arg)
    {
        try {
            Method m = cl.getDeclaredMethod(name, arg);
            int mods = m.getModifiers();
            if (m.getReturnType() != Void.TYPE || !Modifier.isPrivate(mods) || Modifier.isStatic(mods))
                return null;
            m.setAccessible(true);
            return m;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    // writeReplace/readResolve as serialization finds them: inherited unless private or out of package.
    private static Method inheritedHook(Class cl, String name)
    {
        for (Class c = cl; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                int mods = m.getModifiers();
                if (m.getReturnType() != Object.class || Modifier.isStatic(mods) || Modifier.isAbstract(mods)
                    || c != cl && (Modifier.isPrivate(mods) || !Modifier.isPublic(mods) && !Modifier.isProtected(mods)
                        && !c.getPackageName().equals(cl.getPackageName())))
                    return null;
                m.setAccessible(true);
                return m;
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
        return cl.getSuperclass() == null ? null : (ObjectStreamClass)CACHE.get(cl.getSuperclass());
    }

    public long getSerialVersionUID(boolean computed)
    {
        return jdkDesc == null ? 0L : jdkDesc.getSerialVersionUID();
    }

    public boolean isSerializable() { return serializable; }
    public boolean isExternalizable() { return externalizable; }
    public boolean isCustomMarshaled() { return writeObject != null || externalizable; }
    public boolean hasWriteReplace() { return writeReplace != null; }
    public boolean hasReadResolve() { return readResolve != null; }
    public boolean hasWriteObjectMethod() { return writeObject != null; }
    public boolean hasReadObjectMethod() { return readObject != null; }
    public Method getWriteReplaceMethod() { return writeReplace; }
    public Method getReadResolveMethod() { return readResolve; }
    public Method getWriteObjectMethod() { return writeObject; }
    public Method getReadObjectMethod() { return readObject; }
    public Method getWriteExternalMethod() { return externalizable ? WRITE_EXTERNAL : null; }
    public Method getReadExternalMethod() { return externalizable ? READ_EXTERNAL : null; }

    /**
     * The serializable fields of this level in stream order (primitives, then objects, by name).
     */
    public ObjectStreamField[] getStreamFields()
    {
        return jdkDesc == null ? new ObjectStreamField[0] : jdkDesc.getFields();
    }

    /**
     * The fields behind getStreamFields(), made accessible; null where only serialPersistentFields names one.
     */
    public synchronized Field[] getFields()
    {
        if (fields == null) {
            ObjectStreamField[] sf = getStreamFields();
            Field[] f = new Field[sf.length];
            for (int i = 0; i < sf.length; i++) {
                try {
                    Field field = cl.getDeclaredField(sf[i].getName());
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        f[i] = field;
                    }
                }
                catch (NoSuchFieldException e) {
                }
            }
            fields = f;
        }
        return fields;
    }

    public Field getField(String name)
    {
        Field[] f = getFields();
        for (int i = 0; i < f.length; i++)
            if (f[i] != null && f[i].getName().equals(name))
                return f[i];
        return null;
    }

    /**
     * A new instance as deserialization makes it: the public no-arg constructor of an
     * Externalizable class, else that of the first non-serializable superclass.
     */
    public synchronized Object newInstance() throws Exception
    {
        if (ctor == null) {
            if (externalizable || !serializable) {
                ctor = cl.getDeclaredConstructor();
                ctor.setAccessible(true);
            }
            else {
                ctor = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(cl);
                if (ctor == null)
                    throw new java.io.InvalidClassException(cl.getName(), "no valid constructor");
            }
        }
        return ctor.newInstance();
    }
}
