/*
 * Deep-copies argument and result objects between collocated caller and callee, so that each side
 * gets its own object graph, with classes resolved through the receiving class loader. deepCopy is
 * the entry point. It shares immutable values, reuses copies already recorded in an
 * IdentityHashMap keyed by source identity, and routes enums, exact java.util collection classes,
 * remote or CORBA objects and Class objects, arrays, Externalizable classes and Serializable
 * classes to separate helpers. Serializable classes are copied one class level at a time, from the
 * topmost serializable superclass down, through paired collocated IIOP streams or a field copier.
 * The same map must be passed through every recursive call, and a copy is registered before its
 * contents are filled so that cycles resolve to it. When deepCopy fails, it falls back to writing
 * and reading the object through the ORB's CDR streams.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.io.CustomByteArrayOutputStream;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;
import com.ibm.rmi.io.ObjectStreamClass;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;

/**
 * Holds only static members. The private constructor exists so that the single FPFC instance can
 * be handed to the serializable and externalizable factories.
 */
public final class FastPathForCollocated
{
    /**
     * Class name passed to every Trc call as the trace component.
     */
    private static final String CLASS = FastPathForCollocated.class.getName();
    /**
     * Takes the result of isVMDeepCopySupported, which returns false as shown, so
     * DeepCopier.getInstance always receives false.
     */
    private static final boolean isJ9VM = isVMDeepCopySupported();
    /**
     * Field copier that writeNonStaticNonTransientFields delegates to for classes without
     * writeObject and readObject.
     */
    private static final DeepCopier copier = DeepCopier.getInstance(isJ9VM);
    private static final FastPathForCollocated FPFC = new FastPathForCollocated();
    /**
     * Creates the empty target instance of a Serializable class before its fields are filled in.
     */
    private static final com.ibm.rmi.io.SerializableFactoryDelegate delegate = new com.ibm.rmi.io.SerializableFactoryDelegate(FPFC);
    /**
     * Allocates the empty target instance of an Externalizable class before readExternal runs on
     * it.
     */
    private static final com.ibm.rmi.io.ExternalizableFactory externalizableFactory = new com.ibm.rmi.io.ExternalizableFactory(FPFC);
    /**
     * Reflective handle to IIOPInputStream.doValidation(Vector), set once by the static block and
     * used only by doValidation.
     */
    private static java.lang.reflect.Method INSTANCE = null;

    static {
        // Looks up the non-public doValidation method inside doPrivileged, because setAccessible
        // needs that permission when a security manager is installed.
        final java.lang.Class ofClass = IIOPInputStream.class;
        final java.lang.Class[] args = new java.lang.Class[] { java.util.Vector.class };
        final java.lang.reflect.Method method;
        try {
            method = (java.lang.reflect.Method)java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
                @Override
                public Object run() throws java.lang.NoSuchMethodException {
                    java.lang.reflect.Method method = ofClass.getDeclaredMethod("doValidation", args);
                    method.setAccessible(true);
                    return method;
                }
            });
        }
        catch (java.security.PrivilegedActionException e) {
            java.lang.Exception ex = e.getException();
            if (ex instanceof java.lang.NoSuchMethodException) { // only the exception we expect
                // A missing doValidation method aborts class initialisation with a MARSHAL that
                // carries the NoSuchMethodException as its cause; the JVM wraps it in
                // ExceptionInInitializerError.
                MARSHAL marshalException = new MARSHAL(ex.getMessage(),
                        1229125809, CompletionStatus.COMPLETED_NO);
                marshalException.initCause(ex);
                throw marshalException;
            } else {
                throw (java.lang.RuntimeException)ex;
            }
        }
        // Reached only when the lookup succeeded, so INSTANCE is non-null whenever the class is
        // usable.
        INSTANCE = method;
    }

    /**
     * Never called from outside; its only use is building FPFC.
     */
    private FastPathForCollocated()
    {
    }

    /**
     * Performs a deep copy of the given source object.
     */
    public static Object deepCopy(Object src, ClassLoader loader, ORB orb, IdentityHashMap alreadySeen, Class clazz, boolean computeSUID)
    {
        // A null source yields null. computeSUID is only forwarded: it makes the outermost class
        // level of a Serializable object run the validation callbacks collected while copying.
        Object dest = null;
        if (src == null) {
            return dest;
        }

        // Checked before the map lookup, so these values are never entered in alreadySeen. Because
        // the test is instanceof, subclasses of BigDecimal and BigInteger are also shared by
        // reference.
        if (src instanceof String ||
                src instanceof java.lang.Float ||
                src instanceof java.lang.Double ||
                src instanceof java.lang.Character ||
                src instanceof java.lang.Short ||
                src instanceof java.lang.Byte ||
                src instanceof java.lang.Integer ||
                src instanceof java.lang.Long ||
                src instanceof java.lang.Boolean ||
                src instanceof java.math.BigDecimal ||
                src instanceof java.math.BigInteger
            ) {
            // If we are here we will be dealing with immutable objects. In this case,
            // we will just return the reference to the source object, without making
            // a deep copy. Since this object cannot modify its internal state,
            // it's safe to do so
            dest = src;
            return dest;
        }

        // The lookup is by identity. The same source reached twice, for example through a cycle,
        // gets the same copy, while two equal but distinct sources get separate copies.
        Object value = alreadySeen.get(src);
        if (value != null) {
            // We found the mapping and computed a deep copy for object src,
            // so return the mapped deep copied object (referred to by value
            // in this case)
            Trc.info(CLASS, "deepCopy:148");
            return value;
        }

        boolean isSerializable = false;
        Class clazzSrcObj = src.getClass();
        String clsName = clazzSrcObj.getName();
        try {
            // if the src is an enum constant then call processEnum()
            if (src instanceof Enum) 
                return processEnum(src, loader);
            // Compares exact classes, so subclasses of these collections skip cloneAList and go
            // through the descriptor-based handling below.
            if (clazzSrcObj == java.util.LinkedList.class ||
                clazzSrcObj == java.util.ArrayList.class ||
                clazzSrcObj == java.util.HashMap.class ||
                clazzSrcObj == java.util.Hashtable.class ||
                clazzSrcObj == java.util.TreeMap.class ||
                clazzSrcObj == java.util.LinkedHashMap.class ||
                clazzSrcObj == java.util.HashSet.class ||
                clazzSrcObj == java.util.TreeSet.class ||
                clazzSrcObj == java.util.LinkedHashSet.class) {
                dest = cloneAList(src, loader, orb, alreadySeen, clazz);
                return dest;
            }
            // These are reconnected or round-tripped by copyUsingOldMethod instead of being copied
            // field by field, and the result is not recorded in alreadySeen.
            if (src instanceof Remote || src instanceof org.omg.CORBA.Object || src instanceof java.lang.Class) {
                // Call auto connect for objects that are subclasses of Remote and object implementation bases
                return copyUsingOldMethod(src, orb, loader, clazz);
            }
            // The descriptor is looked up for the partner ORB version, so the rules for
            // writeReplace, readResolve, Externalizable and the SUID follow that version.
            ObjectStreamClass srcClassDesc = ObjectStreamClass.lookup(
                clazzSrcObj, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil
                    .getORB_MINOR());
            ObjectStreamClass targetClassDesc = null;
            Class clazzTargetObj = null;
            // With writeReplace but no readResolve, no target class is loaded and targetClassDesc
            // stays null. Such a source always takes the writeReplace branch below, where
            // hasWriteReplace short-circuits before targetClassDesc is used.
            if (srcClassDesc.hasWriteReplace() && !srcClassDesc.hasReadResolve()) {
                // Serialization of this defined by writeReplace method and so unmarshaling will not be on this
                // particular class.
                targetClassDesc = null;
            } else {
                // Loads the class with the same name through the receiving loader, which can be a
                // different Class from the source's when the loaders differ.
                clazzTargetObj = getTargetClass(loader, clazzSrcObj);
                Trc.info(CLASS, "deepCopy:203 " + clazzTargetObj.getName());
                targetClassDesc = ObjectStreamClass.lookup(
                    clazzTargetObj, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil
                        .getORB_MINOR());
                long srcSUID = srcClassDesc.getSerialVersionUID(false);
                long destSUID = targetClassDesc.getSerialVersionUID(false);
                // A mismatch throws IOException, which the catch below turns into the
                // ORB-serialization fallback rather than a direct failure.
                if (srcSUID != destSUID) {
                    throw new IOException(
                        "Mismatched serialization UIDs : Source (SUID = " + srcSUID + ") "
                            + " whereas Target (SUID = " + destSUID + ") ");
                }
            }
            // Array types branch on the target component type: primitive arrays are copied whole,
            // and object arrays are copied element by element through deepCopy.
            if (clazzTargetObj != null && clazzTargetObj.isArray()) {
                Class compType = clazzTargetObj.getComponentType();
                if (compType.isPrimitive()) {
                    dest = copyPrimitiveArrays(compType, src);
                    // Primitive arrays cannot contain references, so registering the copy after it
                    // is built is enough. For object arrays, copyObjectArray has already
                    // registered the same copy, and this put repeats it.
                    alreadySeen.put(src, dest);
                    return dest;
                } else {
                    dest = copyObjectArray(compType, src, alreadySeen, loader, orb, compType);
                    alreadySeen.put(src, dest);
                    return dest;
                }
            } else if (targetClassDesc != null) {
                // Externalizable is tested before Serializable, so an Externalizable class never
                // reaches writeObject or readObject handling.
                boolean isExternalizable = targetClassDesc.isExternalizable();
                if (isExternalizable) {
                    // The empty instance is registered before writeExternal and readExternal run,
                    // so a reference back to src inside the stream resolves to dest.
                    dest = externalizableFactory.allocateNewExternalizableObject(
                        clazzTargetObj, targetClassDesc);
                    alreadySeen.put(src, dest);
                    // Returns the same dest that was registered, now filled by readExternal.
                    return invokeWriteAndReadExternalMethods(
                        src,
                        dest,
                        srcClassDesc,
                        targetClassDesc,
                        orb,
                        alreadySeen,
                        loader);
                } else {
                    isSerializable = targetClassDesc.isSerializable();
                    // A plain java.lang.Object passes this check even though it is not
                    // Serializable. isSerializable stays false, so the fresh empty instance is
                    // returned below without any field copying.
                    if (isSerializable == false && !clsName.equals("java.lang.Object")) {
                        // This MARSHAL is caught by the catch below, so deepCopy itself still
                        // tries ORB serialization before failing.
                        throw new MARSHAL(
                            clsName + " is not Serializable and not Externalizable",
                            1229125874,
                            CompletionStatus.COMPLETED_NO);
                    }
                    // The empty target instance is registered before its state is copied, so
                    // references back to src found during the copy resolve to it.
                    dest = delegate.createSerializable(clazzTargetObj, targetClassDesc);
                    alreadySeen.put(src, dest);
                }
            }
            // targetClassDesc is null here only when hasWriteReplace is true, which the ||
            // short-circuits before reaching the target check. Note that the source's readResolve
            // is not consulted at this test.
            if (srcClassDesc.hasWriteReplace() || targetClassDesc.hasReadResolve()) {
                // Remove it from the map because the serialized object will be different and will be put later in the
                // function.
                alreadySeen.remove(src);
                // The copy may be a different object than dest, for example a readResolve result,
                // and it becomes the mapping for src.
                Object returnValue = invokeWriteReplaceAndReadResolveMethods(srcClassDesc, targetClassDesc, src, loader, orb, alreadySeen, computeSUID);
                // Now put the mapping of the deep copied object with the result.
                alreadySeen.put(src, returnValue);
                return returnValue;
            } else {
                // For a non-serializable java.lang.Object instance, the empty dest created above
                // is the whole copy.
                if (isSerializable) {
                    dest = invokeWriteAndReadObjects(
                        src,
                        dest,
                        srcClassDesc,
                        targetClassDesc,
                        orb,
                        alreadySeen,
                        loader,
                        computeSUID);
                }
                return dest;
            }
        } catch (Exception e) {
            // Catches everything above, including MARSHAL, NO_IMPLEMENT, SUID mismatches and
            // reflection failures, and retries by round-tripping src through the ORB's own
            // serialization.
            Trc.info(e, CLASS, "deepCopy:282");
            try {
                /*
                 * We are here because the above handling failed, so we will try to serialize the java object
                 * using the ORB. Therefore, we first need to remove it from the already seen Map.
                 */
                alreadySeen.remove(src);
                dest = copyUsingORBSerialization(null, src, loader, alreadySeen, orb);
            } catch (Exception copyException) {
                // When the fallback also fails, the MARSHAL keeps the first failure's message and
                // carries the fallback's exception as its cause.
                MARSHAL marshalException = new MARSHAL(e.getMessage(),
                    1229125809,
                    CompletionStatus.COMPLETED_NO);
                marshalException.initCause(copyException);
                throw marshalException;
            }
        }
        return dest;
    }

    /**
     * Uses getDeclaringClass so that a constant whose body makes an anonymous subclass still
     * resolves to its enum type.
     */
    private static Object processEnum(Object src, ClassLoader loader) throws Exception {
        String methodName = "processEnum";
        String id = ((java.lang.Enum)src).name();
        Class clazzTargetObj = getTargetClass(loader, ((java.lang.Enum)src).getDeclaringClass());
        Trc.info(CLASS, methodName + ":305" + "Declaring class of enum: " + clazzTargetObj.getName()
            + " enumName: " + id);
        // Throws IllegalArgumentException when the target enum has no constant with that name;
        // deepCopy turns this into its ORB fallback, and deepCopyForWriteReplaceObjects into
        // MARSHAL.
        return java.lang.Enum.valueOf(clazzTargetObj, id);
    }

    /**
     * Resolves the receiving side's class for srcClazz. It tries ClassCache first, only when a
     * loader is given, then Util.loadClass with the source class's codebase.
     * ClassNotFoundException becomes MARSHAL with the original exception as its cause.
     */
    private static Class getTargetClass(ClassLoader loader, Class srcClazz)
    {
        Trc.begin2(srcClazz, loader, CLASS, "getTargetClass:317");
        String className = srcClazz.getName();
        Class targetObjClass = null;
        if (loader != null) {
            targetObjClass = ClassCache._get(className, loader);
        }
        if (targetObjClass == null) {
            String codeBase = javax.rmi.CORBA.Util.getCodebase(srcClazz);
            try {
                targetObjClass = javax.rmi.CORBA.Util.loadClass(className, codeBase, loader);
            } catch (ClassNotFoundException cnfe) {
                MARSHAL marshalException = new MARSHAL(cnfe.getMessage(),
                    1229125808,
                    CompletionStatus.COMPLETED_NO);
                marshalException.initCause(cnfe);
                throw marshalException;
            }
        }
        return targetObjClass;
    }

    /**
     * Copies the serializable fields of one class level through the shared copier. Callers must
     * use the returned object as the new copy, since it replaces dest. ClassNotFoundException and
     * every other exception are both rethrown as MARSHAL, with different minor codes.
     */
    public static Object writeNonStaticNonTransientFields(Object src,
                                                          Object dest,
                                                          ClassLoader loader,
                                                          ORB orb,
                                                          IdentityHashMap isWriteFieldsInvokedMap,
                                                          Class clazzFor,
                                                          ObjectStreamClass srcClassDesc,
                                                          ObjectStreamClass targetClassDesc) throws IOException {
        try {
            return copier.performDeepCopy(src,
                dest,
                loader,
                orb,
                isWriteFieldsInvokedMap,
                clazzFor,
                srcClassDesc,
                             targetClassDesc);
        } catch (ClassNotFoundException cnfe) {
            MARSHAL marshalException = new MARSHAL(cnfe.getMessage(), 1229125808, CompletionStatus.COMPLETED_NO);
            marshalException.initCause(cnfe);
            throw marshalException;
        } catch (Exception e) {
            MARSHAL marshalException = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            marshalException.initCause(e);
            throw marshalException;
        }
    }

    /**
     * Decides the value of isJ9VM, and so the argument that DeepCopier.getInstance receives;
     * returns false.
     */
    static boolean isVMDeepCopySupported() {
                return false;
    }

    /**
     * Handles remote objects, CORBA objects and Class objects. An object that is both Remote and a
     * CORBA object goes through both branches, and the CORBA copy is the one returned. When loader
     * is null, a CORBA object that is not Remote yields null.
     */
    private static Object copyUsingOldMethod(Object src, ORB orb, ClassLoader loader, Class clazz)
        throws Exception
    {
        Object dest = null;
        // Call auto connect for objects that are subclasses of Remote
        if (src instanceof Remote) {
            dest = Utility.autoConnect(src, orb, loader, clazz, true);
        }

        // Call connect for objects that are subclasses of object implementation bases
        if (src instanceof org.omg.CORBA.Object && loader != null) {
            dest = ProxyUtil.copyCORBAObject(src, orb, loader, clazz);
        }
        // A Class object is written with write_value and read back with read_value through a
        // reader bound to the target loader, so the class is resolved on the receiving side. This
        // needs the ORB to be com.ibm.CORBA.iiop.ORB; another ORB type fails the casts with
        // ClassCastException.
        if (src instanceof java.lang.Class) {
            CDRWriter tempOut = (CDRWriter)orb.create_output_stream();
            tempOut.setCodeSets(
                ((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
                ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());
            tempOut.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());
            tempOut.setStreamFormatVersion((byte)2);
            tempOut.write_value((Serializable)src);

            // The reader reads the buffer that the writer just filled.
            CDRReader tempIn = (CDRReader)tempOut.create_input_stream();
            tempIn.setClassLoader(loader);
            dest = tempIn.read_value();
        }
        return dest;
    }

    /**
     * Copies a primitive array.
     */
    private static Object copyPrimitiveArrays(Class compType, Object src)
    {
        // Each of the eight primitive component types has a branch, so dest is non-null for any
        // primitive array. For example, int[]{1,2,3} gives a new int[3] filled by arraycopy, which
        // no longer shares storage with the source.
        Object dest = null;
        if (compType == java.lang.Integer.TYPE)
        {
            int len = ((int[])src).length;
            int newArrInt[] = new int[len];
            System.arraycopy(src, 0, newArrInt, 0, len);
            dest = newArrInt;
        } else if (compType == java.lang.Long.TYPE) {
            int len = ((long[])src).length;
            long newArrLong[] = new long[len];
            System.arraycopy(src, 0, newArrLong, 0, len);
            dest = newArrLong;
        } else if (compType == java.lang.Float.TYPE) {
            int len = ((float[])src).length;
            float newArrFloat[] = new float[len];
            System.arraycopy(src, 0, newArrFloat, 0, len);
            dest = newArrFloat;
        } else if (compType == java.lang.Double.TYPE) {
            int len = ((double[])src).length;
            double newArrDouble[] = new double[len];
            System.arraycopy(src, 0, newArrDouble, 0, len);
            dest = newArrDouble;
        } else if (compType == java.lang.Character.TYPE) {
            int len = ((char[])src).length;
            char newArrChar[] = new char[len];
            System.arraycopy(src, 0, newArrChar, 0, len);
            dest = newArrChar;
        } else if (compType == java.lang.Byte.TYPE) {
            int len = ((byte[])src).length;
            byte newArrByte[] = new byte[len];
            System.arraycopy(src, 0, newArrByte, 0, len);
            dest = newArrByte;
        } else if (compType == java.lang.Short.TYPE)
        {
            int len = ((short[])src).length;
            short newArrShort[] = new short[len];
            System.arraycopy(src, 0, newArrShort, 0, len);
            dest = newArrShort;
        } else if (compType == java.lang.Boolean.TYPE)
        {
            int len = ((boolean[])src).length;
            boolean newArrBool[] = new boolean[len];
            System.arraycopy(src, 0, newArrBool, 0, len);
            dest = newArrBool;
        }
        return dest;
    }

    /**
     * Builds the copy with the target component type, so the new array's element type comes from
     * the receiving loader. Elements are shared when immutable, reused when already copied, and
     * otherwise deep-copied.
     */
    private static Object copyObjectArray(Class compType, Object src, IdentityHashMap map, ClassLoader loader, ORB orb, Class clazz)
        throws Exception
    {
        Object objSrc[] = (Object[])src;
        int objArrayLength = objSrc.length;
        Object objDest[] = (Object[])Array.newInstance(compType, objArrayLength);
        // Registered before the elements are copied, so a cycle through the array finds this copy.
        map.put(src, objDest);
        for (int i = 0; i < objArrayLength; i++) {
            if (objSrc[i] != null) {
                // Immutable elements are shared, matching deepCopy's own rule.
                if (objSrc[i] instanceof String ||
                    objSrc[i] instanceof java.lang.Float ||
                    objSrc[i] instanceof java.lang.Double ||
                    objSrc[i] instanceof java.lang.Character ||
                    objSrc[i] instanceof java.lang.Short ||
                    objSrc[i] instanceof java.lang.Byte ||
                    objSrc[i] instanceof java.lang.Integer ||
                    objSrc[i] instanceof java.lang.Long ||
                    objSrc[i] instanceof java.lang.Boolean ||
                    objSrc[i] instanceof java.math.BigDecimal ||
                    objSrc[i] instanceof java.math.BigInteger) {
                    objDest[i] = objSrc[i];
                } else {
                    // Skips the recursive call when the element is already copied; inside a cycle
                    // this returns the copy registered above.
                    Object newObj = map.get(objSrc[i]);
                    if (newObj != null) {
                        objDest[i] = newObj;
                    } else {
                        // computeSUID is false here, so nested elements never run validation
                        // callbacks; only the outermost object's copy can.
                        objDest[i] = deepCopy(objSrc[i], loader, orb, map, compType, false);
                    }
                }
            }
        }
        return objDest;
    }

    /**
     * Copies one Serializable object level by level. It first pairs each source class level with
     * the target level of the same name, then restores each pair from superclass down. At each
     * pair it picks writeObject and readObject, the field copier, or one-sided handling. Returns
     * the copy, which may be a new object when the field copier replaces it.
     */
    private static Object invokeWriteAndReadObjects(
        Object writeObject,
        Object readObject,
        ObjectStreamClass srcClassDesc,
        ObjectStreamClass targetClassDesc,
        ORB orb,
        IdentityHashMap map,
        ClassLoader loader,
        boolean computeSUID)
        throws Exception
    {
        ObjectStreamClass currentSrcClassDesc = srcClassDesc;
        // Validation is triggered only at the most-derived source level. That level is pushed
        // first and so popped last, which means validation runs after every class level has been
        // restored.
        ObjectStreamClass validationObjectClassDesc = (computeSUID == true) ? currentSrcClassDesc : null;
        ObjectStreamClass currentTargetClassDesc = targetClassDesc;
        CDRWriter out = null;
        // The two descriptor stacks stay the same size. The callback stack gathers validation
        // callback vectors from readObject calls until the validating level drains it.
        Stack stackObjSrcCD = new Stack();
        Stack stackTargetCD = new Stack();
        Stack callbackStack = new Stack();
        // Put all the class descriptors on a stack.

        while (true) {
            // For each source level, the search walks the target chain from the most-derived
            // descriptor until the names match. For example, with source C extends B extends A and
            // target C extends A, the pairs (C,C) and (A,A) are pushed, and B is skipped once the
            // target chain runs out at null.
            if ((currentTargetClassDesc == null)
                || (currentSrcClassDesc.getName().equals(currentTargetClassDesc.getName()))) {
                // A source level missing from the target may be skipped only if it has no custom
                // marshaling. Otherwise its data cannot be dropped, and NO_IMPLEMENT is thrown.
                if ((currentTargetClassDesc == null) && (currentSrcClassDesc.isCustomMarshaled())) {
                    String exMsg =
                        "The sender's class "
                            + RepositoryId.createForJavaType(currentSrcClassDesc.forClass())
                            + " is not present on the "
                            + "local classpath, and the class is not marked as "
                            + "truncatable, so it cannot be unmarshaled.";
                    throw new NO_IMPLEMENT(
                        exMsg,
                        1330446337,
                        CompletionStatus.COMPLETED_NO);
                }

                if (currentTargetClassDesc != null) {
                    stackObjSrcCD.push(currentSrcClassDesc);
                    stackTargetCD.push(currentTargetClassDesc);
                }
                currentSrcClassDesc = currentSrcClassDesc.getSuperclass();
                // Resets to the most-derived target so that the next source level searches the
                // whole target chain.
                currentTargetClassDesc = targetClassDesc;
                // Stops at the first source superclass that is null or not Serializable, as Java
                // serialization does.
                if ((currentSrcClassDesc == null) || !currentSrcClassDesc.isSerializable()) {
                    break;
                }
            } else {
                currentTargetClassDesc = currentTargetClassDesc.getSuperclass();
            }
        }
        // Pops the topmost superclass first, so superclass state is restored before subclass
        // state.
        while (!stackObjSrcCD.empty()) {
            try {
                currentSrcClassDesc = (ObjectStreamClass)stackObjSrcCD.pop();
                currentTargetClassDesc = (ObjectStreamClass)stackTargetCD.pop();
                boolean doesSrcHaveWriteObjectMethod = currentSrcClassDesc.hasWriteObjectMethod();
                boolean doesTargetHaveReadObjectMethod = currentTargetClassDesc.hasReadObjectMethod();
                // Four cases: both methods present, neither present, or only one of them.
                if (doesSrcHaveWriteObjectMethod && doesTargetHaveReadObjectMethod) {
                    // Both writeObject and readObject are present, so invoke them through collocated streams
                    out = (CDRWriter)orb.create_output_stream();
                    IIOPOutputStream iioposcursrc = invokeWriteObjectMethod(
                        out,
                        currentSrcClassDesc,
                        writeObject,
                        readObject,
                        currentTargetClassDesc,
                        orb,
                        map,
                        loader,
                        false);
                    HashMap mapOfMarkers = iioposcursrc.getMapOfMarkers();
                    CustomByteArrayOutputStream custOutputStream = iioposcursrc.getCustomOutputStream();
                    // Pushed pairs always have equal names, so in practice this gates on the
                    // target level being Serializable.
                    if ((currentTargetClassDesc != null)
                        && currentTargetClassDesc.isSerializable()
                        && currentTargetClassDesc.getName().equals(currentSrcClassDesc.getName())) {
                        // Need to get a deep copy of the objects and then set them to the dest Object being constructed
                        byte[] objStreamArray = null;
                        // A null custom stream leaves the byte array null, and the input stream is
                        // set up with null.
                        if (custOutputStream != null) {
                            objStreamArray = custOutputStream.getByteArray();
                        }
                        // Passes true for validation only at the outermost level when computeSUID
                        // was set.
                        invokeReadObjectMethod(
                            out,
                            objStreamArray,
                            currentTargetClassDesc,
                            readObject,
                            orb,
                            mapOfMarkers,
                            map,
                            loader,
                            iioposcursrc,
                            writeObject,
                            currentSrcClassDesc,
                            validationObjectClassDesc == currentSrcClassDesc,
                            callbackStack);
                    }
                } else if ((doesSrcHaveWriteObjectMethod == false) && (doesTargetHaveReadObjectMethod == false)) {
                    // With neither method, the level's fields are copied by the copier. Its result
                    // replaces readObject for every later level and for the return value. The
                    // most-derived runtime class is passed as clazzFor at every level.
                    readObject =
                        writeNonStaticNonTransientFields(
                            writeObject,
                            readObject,
                            loader,
                            orb,
                            map,
                            writeObject.getClass(),
                            currentSrcClassDesc,
                            currentTargetClassDesc);
                    // At the outermost level, every callback vector collected from readObject
                    // calls on the superclass levels is merged and run. This uses a fresh input
                    // stream over an empty CDR buffer that is bound to the finished copy and to
                    // the source.
                    if (currentSrcClassDesc == validationObjectClassDesc) {
                        // Perform the validation under the domain CS and then clear the stack.
                        Vector validationCallbacks = new Vector();
                        // Vectors come off the stack newest first, so callbacks from the levels
                        // restored last come first in the merged vector.
                        while (!callbackStack.isEmpty()) {
                            Vector tempCallbacks = (Vector)callbackStack.pop();
                            Enumeration e = tempCallbacks.elements();
                            while (e.hasMoreElements()) {
                                Object callback = e.nextElement();
                                validationCallbacks.add(callback);
                            }
                        }
                        if (!validationCallbacks.isEmpty()) {
                            CDRWriter emptyOut = (CDRWriter)orb.create_output_stream();
                            CDRReader validationsIn = (CDRReader)emptyOut.create_input_stream();
                            validationsIn.setClassLoader(loader);
                            IIOPInputStream validationStream = JDKBridge.createInputStream();
                            validationStream.setOrbStream(validationsIn);
                            validationStream.setIsCollocated(true);
                            validationStream.setDeepCopyMap(map);
                            validationStream.setCurrentObjectAndClassDesc(
                                readObject,
                                currentTargetClassDesc);
                            validationStream.setSrcObjectAndClassDesc(
                                writeObject,
                                currentSrcClassDesc);
                            doValidation(validationStream, validationCallbacks);
                        }
                    }
                } else {
                    // Exactly one side has a custom method. A writeObject-only source is run with
                    // setWriteObjectOnlyPresent set to true.
                    out = (CDRWriter)orb.create_output_stream();
                    IIOPInputStream iiopisNonSerL = JDKBridge.createInputStream();
                    if (doesSrcHaveWriteObjectMethod) {
                        invokeWriteObjectMethod(
                            out,
                            currentSrcClassDesc,
                            writeObject,
                            readObject,
                            currentTargetClassDesc,
                            orb,
                            map,
                            loader,
                            true);
                    } else if ((currentTargetClassDesc != null)
                        && currentTargetClassDesc.isSerializable()
                        && currentTargetClassDesc.getName().equals(currentSrcClassDesc.getName())) {
                        // readObject runs against an input stream over an empty buffer, with the
                        // target object and the source object attached.
                        CDRWriter emptyOut = (CDRWriter)orb.create_output_stream();
                        CDRReader validationsIn = (CDRReader)emptyOut.create_input_stream();
                        validationsIn.setIsCollocated(true);
                        validationsIn.setClassLoader(loader);
                        iiopisNonSerL.setOrbStream(validationsIn);
                        iiopisNonSerL.setIsCollocated(true);
                        iiopisNonSerL.setDeepCopyMap(map);
                        iiopisNonSerL.setCurrentObjectAndClassDesc(readObject, currentTargetClassDesc);
                        iiopisNonSerL.setSrcObjectAndClassDesc(writeObject, currentSrcClassDesc);
                        Object[] objReadArgs = new Object[1];
                        objReadArgs[0] = iiopisNonSerL;
                        currentTargetClassDesc.getReadObjectMethod().invoke(readObject, objReadArgs);
                        // The callbacks are kept for the outermost level to run, not run here.
                        Vector collectedCallbackObjects = iiopisNonSerL.getCallbacks();
                        if (collectedCallbackObjects != null) {
                            callbackStack.push(collectedCallbackObjects);
                        }
                    }
                    // Validation here uses the same stream that was prepared for this level.
                    if (currentSrcClassDesc == validationObjectClassDesc) {
                        // Perform the validation under the domain CS and then clear the stack.
                        Vector validationCallbacks = new Vector();
                        while (!callbackStack.isEmpty()) {
                            Vector tempCallbacks = (Vector)callbackStack.pop();
                            Enumeration e = tempCallbacks.elements();
                            while (e.hasMoreElements()) {
                                Object callback = e.nextElement();
                                validationCallbacks.add(callback);
                            }
                        }
                        if (!validationCallbacks.isEmpty()) {
                            doValidation(iiopisNonSerL, validationCallbacks);
                        }
                    }
                }
            } catch (Exception e) {
                // Rethrows unchanged, so the caller's catch decides between the fallback and
                // MARSHAL.
                throw e;
            }
            currentSrcClassDesc = currentSrcClassDesc.getSuperclass();
            currentTargetClassDesc = currentTargetClassDesc.getSuperclass();
        }
        // May differ from the readObject passed in if a field copy returned a new instance.
        return readObject;
    }

    /**
     * Builds the IIOPOutputStream for collocated writing. The CDRWriter, created when none is
     * passed, gets the ORB's char and wchar code sets, the partner version, format version 2 and
     * the collocated flag. The stream is bound to the source object and descriptor, the target
     * object, descriptor and loader, and the shared map. The ORB must be com.ibm.CORBA.iiop.ORB.
     */
    private static IIOPOutputStream initializeFunction(
        CDRWriter out,
        ObjectStreamClass objSrcCD,
        Object writeObject,
        Object readObject,
        ObjectStreamClass destCD,
        ORB orb,
        IdentityHashMap map,
        ClassLoader loader)
    {
        if (out == null) {
            out = (CDRWriter)orb.create_output_stream();
        }
        // set the code sets on the output stream so that it knows how to marshal strings.
        out.setCodeSets(
            ((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
            ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());
        out.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());
        out.setStreamFormatVersion((byte)2);
        out.setIsCollocated(true);
        // The same deep-copy map is passed, so objects met while writing reuse copies already
        // made.
        IIOPOutputStream iioposcursrc = JDKBridge.createOutputStream();
        iioposcursrc.setOrbStream(out);
        iioposcursrc.setIsCollocated(true);
        iioposcursrc.setCurrentObjectAndClassDesc(writeObject, objSrcCD);
        iioposcursrc.setDeepCopyMap(map);
        iioposcursrc.setDestObjectClassDescAndClassLoader(readObject, destCD, loader);
        iioposcursrc.setFormatVersion((byte)2);
        return iioposcursrc;
    }

    /**
     * Runs the target level's readObject on the copy. The input stream carries the state that the
     * matching writeObject left in iioposcursrc: markers, byte array, write-fields flag,
     * cross-reference map and serialized field information. Collected callbacks are pushed, and
     * all pending ones run when validationRequired is true.
     */
    private static void invokeReadObjectMethod(
        CDRWriter out,
        byte[] objStreamArray,
        ObjectStreamClass currentTargetClassDesc,
        Object readObject,
        ORB orb,
        HashMap mapOfMarkers,
        IdentityHashMap map,
        ClassLoader loader,
        IIOPOutputStream iioposcursrc,
        Object writeObject,
        ObjectStreamClass objSrcCD,
        boolean validationRequired,
        Stack callbackStack)
        throws IllegalAccessException,
        InvocationTargetException,
        NoSuchMethodException
    {
        CDRReader in = null;
        IIOPInputStream iiopis = JDKBridge.createInputStream();
        // Read back the data written by writeObject from the passed-in CDRWriter.
        if (out != null) {
            in = (CDRReader)out.create_input_stream();
            in.setClassLoader(loader);
            in.setIsCollocated(true);
            iiopis.setOrbStream(in);
        }
        // These setters hand over what writeObject produced, so the stream reads of readObject
        // return what writeObject wrote.
        iiopis.setMapOfMarkers(mapOfMarkers);
        iiopis.setIsCollocated(true);
        iiopis.setDeepCopyMap(map);
        iiopis.setCurrentObjectAndClassDesc(readObject, currentTargetClassDesc);
        iiopis.setByteArray(objStreamArray);
        iiopis.setSrcObjectAndClassDesc(writeObject, objSrcCD);
        iiopis.setIsWriteFieldsInvoked(iioposcursrc.isWriteFieldsInvoked());
        iiopis.setCrossReferenceMap(iioposcursrc.getCrossReferenceMap());
        iiopis.setSerializedFieldsInfo(iioposcursrc.getSerializedFieldsInfo());
        iiopis.setFieldsAreDeepCopied(iioposcursrc.getFieldsDeepCopied());
        Object[] objReadArgs = new Object[1];
        objReadArgs[0] = iiopis;
        try {
            currentTargetClassDesc.getReadObjectMethod().invoke(readObject, objReadArgs);
            // Pushed even when validation is not required now, so the outermost level can run them
            // later.
            Vector collectedCallbackObjects = iiopis.getCallbacks();
            if (collectedCallbackObjects != null) {
                callbackStack.push(collectedCallbackObjects);
            }

            if (validationRequired) {
                // Perform the validation under the domain CS and then clear the stack.
                Vector validationCallbacks = new Vector();
                while (!callbackStack.isEmpty()) {
                    Vector tempCallbacks = (Vector)callbackStack.pop();
                    Enumeration e = tempCallbacks.elements();
                    while (e.hasMoreElements()) {
                        Object callback = e.nextElement();
                        validationCallbacks.add(callback);
                    }
                }
                if (!validationCallbacks.isEmpty()) {
                    doValidation(iiopis, validationCallbacks);
                }
            }
        } catch (IllegalAccessException iae) {
            throw iae;
        } catch (InvocationTargetException ite) {
            throw ite;
        } catch (NoSuchMethodException nsme) {
            throw nsme;
        } finally {
            // we are done. Dispose of CDRWriter/Reader
            out.close();
            in.closeBuffer();
        }
    }

    /**
     * Calls IIOPInputStream.doValidation(Vector) on iiopis through the reflected handle. An
     * exception thrown by a callback arrives wrapped in InvocationTargetException.
     */
    private static void doValidation(IIOPInputStream iiopis, Vector validationCallbacks) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        Object[] args = new Object[1];
        args[0] = validationCallbacks;
        INSTANCE.invoke(iiopis, args);
    }

    /**
     * Invokes one source level's writeObject on the source object with a freshly set-up collocated
     * stream. The stream is returned so that the caller can pass its recorded state to readObject.
     * The writer is not closed here.
     */
    private static IIOPOutputStream invokeWriteObjectMethod(
        CDRWriter out,
        ObjectStreamClass objSrcCD,
        Object writeObject,
        Object readObject,
        ObjectStreamClass readObjectClassDesc,
        ORB orb,
        IdentityHashMap map,
        ClassLoader loader,
        boolean setWriteObjectOnlyPresent)
        throws IllegalAccessException,
        InvocationTargetException
    {
        IIOPOutputStream iioposcursrc =
            initializeFunction(
                out,
                objSrcCD,
                writeObject,
                readObject,
                readObjectClassDesc,
                orb,
                map,
                loader);
        // When true, marks that the target level has no readObject to consume this output.
        iioposcursrc.setWriteObjectOnlyPresent(setWriteObjectOnlyPresent);
        Object[] args = new Object[1];
        args[0] = iioposcursrc;
        try {
            objSrcCD.getWriteObjectMethod().invoke(writeObject, args);
        } catch (IllegalAccessException iae) {
            throw iae;
        } catch (InvocationTargetException ite) {
            throw ite;
        }
        return iioposcursrc;
    }

    /**
     * Copies an Externalizable object: writeExternal of the source runs into a collocated stream,
     * then readExternal of the target runs on the pre-allocated copy, reading from the same
     * writer's buffer. The copy is already registered by the caller, so the same object is
     * returned.
     */
    private static Object invokeWriteAndReadExternalMethods(
        Object writeObject,
        Object readObject,
        ObjectStreamClass sourceObjectClassDesc,
        ObjectStreamClass destObjectClassDesc,
        ORB orb,
        IdentityHashMap map,
        ClassLoader loader)
        throws IllegalAccessException,
        IllegalArgumentException,
        InvocationTargetException
    {
        CDRReader in = null;
        CDRWriter out = (CDRWriter)orb.create_output_stream();
        IIOPOutputStream iioposcursrc =
            initializeFunction(
                out,
                sourceObjectClassDesc,
                writeObject,
                readObject,
                destObjectClassDesc,
                orb,
                map,
                loader);
        try {
            Object[] args = new Object[1];
            args[0] = iioposcursrc;
            // A failure here leaves the reader null, which is why the finally block checks it
            // before closing.
            sourceObjectClassDesc.getWriteExternalMethod().invoke(writeObject, args);
            CustomByteArrayOutputStream custOutputStream = iioposcursrc.getCustomOutputStream();
            byte[] objStreamArray = null;
            if (custOutputStream != null) {
                objStreamArray = custOutputStream.getByteArray();
            }
            in = (CDRReader)out.create_input_stream();
            in.setClassLoader(loader);
            in.setIsCollocated(true);
            IIOPInputStream iiopis = JDKBridge.createInputStream();
            iiopis.setOrbStream(in);
            iiopis.setMapOfMarkers(iioposcursrc.getMapOfMarkers());
            iiopis.setIsCollocated(true);
            iiopis.setDeepCopyMap(map);
            iiopis.setCurrentObjectAndClassDesc(readObject, destObjectClassDesc);
            // Passes the markers, write-fields flag, byte array and cross-reference map from the
            // write side, so readExternal sees what writeExternal wrote.
            iiopis.setIsWriteFieldsInvoked(iioposcursrc.isWriteFieldsInvoked());
            iiopis.setByteArray(objStreamArray);
            iiopis.setSrcObjectAndClassDesc(writeObject, sourceObjectClassDesc);
            iiopis.setCrossReferenceMap(iioposcursrc.getCrossReferenceMap());
            Object[] declArgs = new Object[1];
            declArgs[0] = iiopis;
            destObjectClassDesc.getReadExternalMethod().invoke(readObject, declArgs);
        } catch (IllegalAccessException iae) {
            throw iae;
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (InvocationTargetException ite) {
            throw ite;
        } finally {
            // we are done. Dispose of CDRWriter/Reader
            out.close();
            if (in != null) {
                in.closeBuffer();
            }
        }
        return readObject;
    }

    /**
     * Handles a source with writeReplace, or one whose own descriptor has readResolve. A
     * replacement is deep-copied, then readResolve is applied on the target side when present, and
     * the final object is mapped under the object actually copied. A source with neither yields
     * null. Any failure falls back to ORB serialization of the object being copied.
     */
    private static Object invokeWriteReplaceAndReadResolveMethods(
        ObjectStreamClass srcClassDesc,
        ObjectStreamClass targetClassDesc,
        Object src,
        ClassLoader loader,
        ORB orb,
        IdentityHashMap map,
        boolean computeSUID)
        throws Exception
    {
        boolean isWriteReplace = srcClassDesc.hasWriteReplace();
        Object[] methodArgs = new Object[0];
        Object replacedObject = null;
        Object readResolveMethodResult = null;
        Object objDest = null;
        Object oldObject = src;
        try {
            if (isWriteReplace) {
                // The replacement object is copied in place of src.
                replacedObject = srcClassDesc.getWriteReplaceMethod().invoke(src, methodArgs);
                Class replacedObjectClazz = replacedObject.getClass();
                Object replacedCopy = map.get(replacedObject);
                // A replacement already copied returns its existing copy, which keeps shared
                // replacements shared.
                if (replacedCopy == null) {
                    // From here on, a failure falls back on the replacement, not on src.
                    oldObject = replacedObject;
                    objDest = deepCopyForWriteReplaceObjects(
                        replacedObject,
                        loader,
                        orb,
                        map,
                        replacedObjectClazz,
                        computeSUID);
                } else {
                    return replacedCopy;
                }
                replacedCopy = objDest;
                // readResolve is looked up on the copy's class, which is the target-side class.
                ObjectStreamClass targetClassDescTemp = ObjectStreamClass.lookup(
                    replacedCopy.getClass(),
                    PartnerVersionUtil.getORB_MAJOR(),
                    PartnerVersionUtil.getORB_MINOR());
                boolean targetHasReadResolve = targetClassDescTemp.hasReadResolve();
                if (targetHasReadResolve) {
                    // The readResolve result is mapped under the replacement; deepCopy then maps
                    // src to the same result.
                    readResolveMethodResult = targetClassDescTemp.getReadResolveMethod().invoke(replacedCopy, methodArgs);
                    Class readResolveMethodResultClazz = readResolveMethodResult.getClass();
                    map.put(replacedObject, readResolveMethodResult);
                    return readResolveMethodResult;
                } else {
                    // One insertion to the map has been performed.
                    map.put(replacedObject, replacedCopy);
                    return replacedCopy;
                }
            } else if (srcClassDesc.hasReadResolve()) {
                oldObject = src;
                replacedObject = src;
                Object replacedCopy = deepCopyForWriteReplaceObjects(
                    src,
                    loader,
                    orb,
                    map,
                    srcClassDesc.getType(),
                    computeSUID);
                // Looks up readResolve on the target loader's class, not on the source class.
                Class clzTargetObj = getTargetClass(loader, replacedObject.getClass());
                ObjectStreamClass targetDesc = ObjectStreamClass.lookup(
                    clzTargetObj,
                    PartnerVersionUtil.getORB_MAJOR(),
                    PartnerVersionUtil.getORB_MINOR());
                readResolveMethodResult = targetDesc.getReadResolveMethod().invoke(replacedCopy, methodArgs);
                map.put(replacedObject, readResolveMethodResult);
                return readResolveMethodResult;
            } else {
                // Reached when the source descriptor has neither method.
                return null;
            }
        } catch (Exception e) {
            Trc.info(e, CLASS, "invokeWriteReplaceAndReadResolveMethods");
            try {
                // Removes the stale mapping for the failing object before the ORB round trip
                // records a new one.
                map.remove(oldObject);
                return copyUsingORBSerialization(null, oldObject, loader, map, orb);
            } catch (Exception copyException) {
                throw copyException;
            }
        }
    }

    /**
     * Copies the exact java.util list, map and set classes that deepCopy routes here. Each copy is
     * registered before its contents are copied, so self-references resolve to it. The source
     * descriptor serves as both source and target for the field copy. Returns null for objects
     * that are none of the three kinds.
     */
    public static Object cloneAList(
        Object objSrc,
        ClassLoader loader,
        ORB orb,
        IdentityHashMap map,
        Class clazz)
        throws Exception
    {
        if (null == objSrc) {
            return null;
        }
        java.lang.Class clsObjSrc = objSrc.getClass();

        // Perform a lookup on the source class
        ObjectStreamClass objectStreamClass = ObjectStreamClass.lookup(
            clsObjSrc,
            PartnerVersionUtil.getORB_MAJOR(),
            PartnerVersionUtil.getORB_MINOR());

        if (objSrc instanceof java.util.List) {
            java.util.List resultDest = (java.util.List)map.get(objSrc);
            if (resultDest != null) {
                return resultDest;
            } else {
                // newInstance needs a public no-arg constructor, which each routed class has.
                java.util.List objDest = (java.util.List)clsObjSrc.newInstance();
                map.put(objSrc, objDest);
                java.util.List objSrcList = (java.util.List)objSrc;
                for (Iterator itr = objSrcList.iterator(); itr.hasNext();) {
                    Object element = itr.next();
                    java.lang.Class clsElement = null;
                    if (element != null) {
                        clsElement = element.getClass();
                    }
                    // Elements go through deepCopy with computeSUID false and their own runtime
                    // class as clazz.
                    objDest.add(deepCopy(element, loader, orb, map, clsElement, false));
                }
                // For lists, the remaining serializable fields are copied after the elements. The
                // copier's result replaces objDest.
                objDest =
                    (java.util.List)writeNonStaticNonTransientFields(
                        objSrc,
                        objDest,
                        loader,
                        orb,
                        map,
                        clazz,
                        objectStreamClass,
                        objectStreamClass);
                return objDest;
            }
        } else if (objSrc instanceof java.util.Map) {
            java.util.Map resultDest = (java.util.Map)map.get(objSrc);
            if (resultDest != null) {
                return resultDest;
            } else {
                java.util.Map objSrcList = (java.util.Map)objSrc;
                java.util.Map objDest = (java.util.Map)clsObjSrc.newInstance();
                map.put(objSrc, objDest);
                // Copy the fields first; the result is stored in objDest.
                objDest =
                    (java.util.Map)writeNonStaticNonTransientFields(
                        objSrc,
                        objDest,
                        loader,
                        orb,
                        map,
                        clazz,
                        objectStreamClass,
                        objectStreamClass);
                java.util.Set entrySet = objSrcList.entrySet();
                java.util.Iterator itr = entrySet.iterator();
                // Keys and values are copied separately, and put places each copied key again,
                // based on the copy's own hashing or ordering.
                while (itr.hasNext()) {
                    java.util.Map.Entry entry = (java.util.Map.Entry)itr.next();
                    java.lang.Object key = entry.getKey();
                    java.lang.Class clsKey = null;
                    if (key != null) {
                        clsKey = key.getClass();
                    }
                    key = deepCopy(key, loader, orb, map, clsKey, false);
                    java.lang.Object val = entry.getValue();
                    java.lang.Class clsVal = null;
                    if (val != null) {
                        clsVal = val.getClass();
                    }
                    val = deepCopy(val, loader, orb, map, clsVal, false);
                    objDest.put(key, val);
                }
                return objDest;
            }
        } else if (objSrc instanceof java.util.Set) {
            java.util.Set resultDest = (java.util.Set)map.get(objSrc);
            if (resultDest != null) {
                return resultDest;
            } else {
                java.util.Set objSrcList = (java.util.Set)objSrc;
                // A TreeSet keeps its comparator in a transient field, so it gets a copy here.
                java.util.Comparator cmp = objSrc instanceof java.util.SortedSet ? ((java.util.SortedSet)objSrc).comparator() : null;
                // A TreeSet with a comparator is rebuilt around a deep copy of that comparator,
                // made before the set is registered. Sets without a comparator use the no-arg
                // constructor.
                java.util.Set objDest = cmp == null ? (java.util.Set)clsObjSrc.newInstance()
                    : new java.util.TreeSet((java.util.Comparator)deepCopy(cmp, loader, orb, map, cmp.getClass(), false));
                map.put(objSrc, objDest);
                // Copy the fields first; the result is stored in objDest.
                objDest =
                    (java.util.Set)writeNonStaticNonTransientFields(
                        objSrc,
                        objDest,
                        loader,
                        orb,
                        map,
                        clazz,
                        objectStreamClass,
                        objectStreamClass);
                // For sets, elements are added after the field copy, so they land in the copy that
                // the copier returned.
                java.util.Iterator itr = objSrcList.iterator();
                while (itr.hasNext()) {
                    Object element = itr.next();
                    java.lang.Class clsElement = null;
                    if (element != null) {
                        clsElement = element.getClass();
                    }
                    objDest.add(deepCopy(element, loader, orb, map, clsElement, false));
                }
                return objDest;
            }
        }
        // Each class that deepCopy routes here implements List, Map or Set, so this is reached
        // only by other callers.
        return null;
    }

    /**
     * Copies like deepCopy, except that writeReplace and readResolve are not checked, which stops
     * a replaced object from being replaced again. The target class is always loaded, and arrays
     * are detected before any descriptor lookup. Errors end as MARSHAL instead of the ORB
     * fallback, while MARSHAL and NO_IMPLEMENT propagate unchanged.
     */
    public static Object deepCopyForWriteReplaceObjects(
        Object src,
        ClassLoader loader,
        ORB orb,
        IdentityHashMap map,
        Class clazz,
        boolean computeSUID)
    {
        Object dest = null;
        Trc.begin2(src, loader, CLASS, "deepCopyForWriteReplaceObjects:1023");
        if (src == null) {
            return dest;
        }

        boolean isSerializable = false;
        // The same immutable types as deepCopy are shared, and none are recorded in the map.
        if (src instanceof java.lang.String ||
            src instanceof java.lang.Float ||
            src instanceof java.lang.Double ||
            src instanceof java.lang.Character ||
            src instanceof java.lang.Short ||
            src instanceof java.lang.Byte ||
            src instanceof java.lang.Integer ||
            src instanceof java.lang.Long ||
            src instanceof java.lang.Boolean ||
            src instanceof java.math.BigDecimal ||
            src instanceof java.math.BigInteger) {
            // If we are here we will be dealing with immutable objects. In this case,
            // we will just return the reference to the source object, without making
            // a deep copy. Since this object cannot modify its internal state,
            // it's safe to do so
            dest = src;
            return dest;
        }

        // An existing copy is reused, so replacement objects reached twice map to one copy.
        Object newObj = map.get(src);

        if (newObj != null) {
            // We found the mapping and computed a deep copy for object src,
            // so return the mapped deep copied object (referred to by newObj
            // in this case)
            Trc.info(CLASS, "deepCopyForWriteReplaceObjects:1041");
            return newObj;
        }

        Class clazzSrcObj = src.getClass();
        String clsName = clazzSrcObj.getName();
        try {
            // if the src is an enum constant then call processEnum()
            if (src instanceof Enum) 
                return processEnum(src, loader);
            if (clazzSrcObj == java.util.LinkedList.class ||
                clazzSrcObj == java.util.ArrayList.class ||
                clazzSrcObj == java.util.HashMap.class ||
                clazzSrcObj == java.util.Hashtable.class ||
                clazzSrcObj == java.util.TreeMap.class ||
                clazzSrcObj == java.util.LinkedHashMap.class ||
                clazzSrcObj == java.util.HashSet.class ||
                clazzSrcObj == java.util.TreeSet.class ||
                clazzSrcObj == java.util.LinkedHashSet.class) {
                dest = cloneAList(src, loader, orb, map, clazz);
                return dest;
            }
            if (src instanceof Remote || src instanceof org.omg.CORBA.Object || src instanceof java.lang.Class) {
                // Call auto connect for objects that are subclasses of Remote and object implementation bases
                return copyUsingOldMethod(src, orb, loader, clazz);
            }

            ObjectStreamClass srcClassDesc = null;
            ObjectStreamClass targetClassDesc = null;
            // Any array source takes one of the array branches below before SUIDs are compared.
            Class clazzTargetObj = getTargetClass(loader, clazzSrcObj);
            Trc.info(CLASS, "deepCopyForWriteReplaceObjects:1085" + clazzTargetObj.getName());
            if (clazzTargetObj.isArray()) {
                Class compType = clazzTargetObj.getComponentType();
                if (compType.isPrimitive()) {
                    dest = copyPrimitiveArrays(compType, src);
                    map.put(src, dest);
                    return dest;
                } else {
                    dest = copyObjectArray(compType, src, map, loader, orb, compType);
                    map.put(src, dest);
                    return dest;
                }
            }
            srcClassDesc = ObjectStreamClass.lookup(
                clazzSrcObj, PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil
                    .getORB_MINOR());
            targetClassDesc = ObjectStreamClass.lookup(
                clazzTargetObj,
                PartnerVersionUtil.getORB_MAJOR(),
                PartnerVersionUtil.getORB_MINOR());
            long srcSUID = srcClassDesc.getSerialVersionUID(false);
            long destSUID = targetClassDesc.getSerialVersionUID(false);
            // A mismatch ends as MARSHAL through the final catch, with the IOException as its
            // cause.
            if (srcSUID != destSUID) {
                throw new IOException(
                    "Mismatched serialization UIDs : Source (SUID = " + srcSUID + ") "
                        + " whereas Target (SUID = " + destSUID + ") ");
            }

            // add a copy for the mapping table
            if (targetClassDesc != null) {
                boolean isExternalizable = targetClassDesc.isExternalizable();
                if (isExternalizable) {
                    dest = externalizableFactory.allocateNewExternalizableObject(
                        clazzTargetObj,
                        targetClassDesc);
                    map.put(src, dest);
                    return invokeWriteAndReadExternalMethods(
                        src,
                        dest,
                        srcClassDesc,
                        targetClassDesc,
                        orb,
                        map,
                        loader);
                } else {
                    isSerializable = targetClassDesc.isSerializable();
                    // As in deepCopy, java.lang.Object passes this check and gets an empty copy
                    // with no field copying.
                    if (isSerializable == false && !clsName.equals("java.lang.Object")) {
                        throw new MARSHAL(
                            clsName + " is not Serializable and not Externalizable",
                            1229125874,
                            CompletionStatus.COMPLETED_NO);
                    }
                    dest = delegate.createSerializable(clazzTargetObj, targetClassDesc);
                    // adds a copy only for the table, at this point.
                    map.put(src, dest);
                }
            }
            // Externalizable sources have already returned, so only Serializable targets reach the
            // per-level copy.
            if (isSerializable) {
                dest = invokeWriteAndReadObjects(
                    src,
                    dest,
                    srcClassDesc,
                    targetClassDesc,
                    orb,
                    map,
                    loader,
                    computeSUID);
            }
            return dest;
        } catch (MARSHAL me) {
            throw me;
        } catch (NO_IMPLEMENT ne) {
            throw ne;
        } catch (Exception e) {
            // Any other exception, including IOException and reflection failures, is wrapped in
            // MARSHAL with the original as its cause.
            MARSHAL marshalException = new MARSHAL(e.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
            marshalException.initCause(e);
            throw marshalException;
        }
    }

    /**
     * Delegates to serialization which uses the ORB
     */
    private static Object copyUsingORBSerialization(
        IIOPOutputStream iioposcursrc,
        Object src,
        ClassLoader loader,
        IdentityHashMap map,
        ORB orb)
    {
        // Used as the last resort. The object is written as a value with the ORB's own value
        // marshaling into a collocated CDR buffer, then read back through a reader bound to
        // loader, so the copy's classes come from the receiving side.
        Trc.begin1(src, CLASS, "copyUsingORBSerialization");
        // The writer is configured like the one in initializeFunction: ORB code sets, format
        // version 2, partner version and the collocated flag. The ORB must be
        // com.ibm.CORBA.iiop.ORB.
        CDRWriter out = (CDRWriter)orb.create_output_stream();
        // set the code sets on the output stream so that it knows how to marshal strings.
        out.setCodeSets(
            ((com.ibm.CORBA.iiop.ORB)orb).getCharEncoding(),
            ((com.ibm.CORBA.iiop.ORB)orb).getWCharEncoding());
        out.setStreamFormatVersion((byte)2);
        out.setPartnerVersion(((com.ibm.CORBA.iiop.ORB)orb).getPartnerVersion());
        out.setIsCollocated(true);
        // Every call in this class passes null, so a fresh stream is built here, bound to the
        // shared map.
        if (iioposcursrc == null) {
            iioposcursrc = JDKBridge.createOutputStream();
            iioposcursrc.setIsCollocated(true);
            iioposcursrc.setDeepCopyMap(map);
        }
        iioposcursrc.setOrbStream(out);
        iioposcursrc.setFormatVersion((byte)2);
        iioposcursrc.setUsingORB(true);
        // fastWriteVal writes the value itself unless it returns PENDING_WRITE. In that case
        // simpleWriteObject writes the state, and postFastWriteVal restores the chunking flag
        // saved just before.
        if (out.fastWriteVal((Serializable)src) == CDRWriter.PENDING_WRITE) {
            boolean prevMustChunk = out.getPrevMustChunk();
            iioposcursrc.simpleWriteObject(src);
            out.postFastWriteVal(prevMustChunk);
        }
        // The reader reads the buffer just written and receives the writer's markers and
        // cross-reference map.
        CDRReader in = (CDRReader)out.create_input_stream();
        in.setClassLoader(loader);
        in.setIsCollocated(true);
        IIOPInputStream iiopis = JDKBridge.createInputStream();
        iiopis.setOrbStream(in);
        iiopis.setIsCollocated(true);
        iiopis.setDeepCopyMap(map);
        // Tells the read side that fields were written and are not yet deep-copied.
        iiopis.setIsWriteFieldsInvoked(true);
        iiopis.setFieldsAreDeepCopied(false);
        iiopis.setUsingORB(true);
        iiopis.setMapOfMarkers(iioposcursrc.getMapOfMarkers());
        iiopis.setCrossReferenceMap(iioposcursrc.getCrossReferenceMap());
        // fast_read_value either returns the value directly or returns PENDING_READ. In that case
        // simpleReadObject builds the object from the value class, repository id and current
        // offset, and post_fast_read_value restores the chunking state.
        Serializable ser = in.fast_read_value();
        if (ser == CDRReader.PENDING_READ) {
            boolean prevIsChunked = in.getPrevIsChunked();
            Object objDest = iiopis.simpleReadObject(
                in.getValueClass(),
                in.getRepositoryIDString(),
                in.get_offset());
            in.post_fast_read_value(prevIsChunked);
            // Only this path records src in the map; a value returned directly by fast_read_value
            // is not recorded here.
            map.put(src, objDest);
            Trc.complete(objDest, CLASS, "copyUsingORBSerialization");
            return objDest;
        }
        return ser;
    }

}
