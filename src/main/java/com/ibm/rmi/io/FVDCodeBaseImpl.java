/*
 * Answers code base queries by loading the Java class that an RMI repository id names and
 * describing it: its code base URL, the repository ids of its serializable superclasses, and a
 * FullValueDescription built from its stream fields. Every query resolves its class through
 * classFor, which throws BAD_PARAM when the id yields no class name or the class can't be loaded.
 * meta and typeOf need setORB to have been called first, since that ORB makes every TypeCode in a
 * description.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.util.RepositoryId;

import java.io.ObjectStreamField;
import java.io.Serializable;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_CUSTOM;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The code base servant's operations: code base URLs, base classes and descriptions of the
 * Java classes named by repository ids. There is no interface repository.
 */
public class FVDCodeBaseImpl implements org.omg.SendingContext.CodeBaseOperations
{
    private ORB orb;

    /**
     * The descriptions do not depend on the partner's version.
     */
    public void setPartnerVersion(short major, short minor, short extended)
    {
    }

    /**
     * The ORB that makes the TypeCodes of the descriptions.
     */
    public void setORB(ORB orb)
    {
        this.orb = orb;
    }

    public org.omg.CORBA.Repository get_ir()
    {
        return null;
    }

    /**
     * The class's code base URLs, "" when it has none.
     */
    public String implementation(String id)
    {
        // Util.getCodebase gives null for a class with no code base; the empty string is returned
        // then, so the result is never null.
        String url = Util.getCodebase(classFor(id));
        return url == null ? "" : url;
    }

    public String implementationx(String id)
    {
        return implementation(id);
    }

    public String[] implementations(String[] ids)
    {
        // Ids are answered in order, so a single bad id fails the whole call with BAD_PARAM.
        return java.util.Arrays.stream(ids).map(this::implementation).toArray(String[]::new);
    }

    public FullValueDescription meta(String id)
    {
        Class clz = classFor(id);
        ObjectStreamClass desc = ObjectStreamClass.lookup(clz, (short)0, (short)0);
        ObjectStreamField[] fields = desc.getStreamFields();
        ValueMember[] members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // A member is private unless the class itself declares a public field of that name; a
            // stream field with no declared field behind it, or one declared in a superclass,
            // stays private.
            short access = PRIVATE_MEMBER.value;
            try {
                if (java.lang.reflect.Modifier.isPublic(clz.getDeclaredField(fields[i].getName()).getModifiers()))
                    access = PUBLIC_MEMBER.value;
            } catch (NoSuchFieldException ex) {
            }
            // Each member is defined in this id, carries version "1.0" and takes its TypeCode from
            // typeOf.
            members[i] = new ValueMember(fields[i].getName(), RepositoryId.createForJavaType(fields[i].getType()), id, "1.0",
                    typeOf(fields[i].getType()), null, access);
        }
        // A writeObject hook makes the value custom, which sets both is_custom and VM_CUSTOM on
        // the value TypeCode.
        boolean custom = desc.hasWriteObjectMethod();
        String[] bases = bases(id);
        FullValueDescription fvd = new FullValueDescription();
        // Simple name: for "a.b.C" the last dot is before C, giving "C"; a class in no package
        // keeps its whole name because lastIndexOf returns -1.
        fvd.name = clz.getName().substring(clz.getName().lastIndexOf('.') + 1);
        fvd.id = id;
        fvd.defined_in = "";
        fvd.version = "1.0";
        fvd.operations = new org.omg.CORBA.OperationDescription[0];
        fvd.attributes = new org.omg.CORBA.AttributeDescription[0];
        fvd.members = members;
        fvd.initializers = new org.omg.CORBA.Initializer[0];
        fvd.supported_interfaces = new String[0];
        fvd.abstract_base_values = new String[0];
        // Only the nearest serializable superclass is reported as the base value; the empty string
        // means the direct superclass isn't serializable.
        fvd.base_value = bases.length > 0 ? bases[0] : "";
        fvd.is_custom = custom;
        fvd.type = orb.create_value_tc(id, fvd.name, custom ? VM_CUSTOM.value : VM_NONE.value, null, members);
        return fvd;
    }

    public FullValueDescription[] metas(String[] ids)
    {
        return java.util.Arrays.stream(ids).map(this::meta).toArray(FullValueDescription[]::new);
    }

    /**
     * The repository ids of the serializable superclasses, nearest first.
     */
    public String[] bases(String id)
    {
        java.util.List ids = new java.util.ArrayList();
        // The walk stops at the first superclass that isn't Serializable, e.g. for C extends B
        // extends A with only B and C serializable, the result holds just B's id.
        for (Class c = classFor(id).getSuperclass(); c != null && Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
            ids.add(RepositoryId.createForJavaType(c));
        return (String[]) ids.toArray(new String[0]);
    }

    private TypeCode typeOf(Class type)
    {
        // Java primitives map to IDL kinds of the same size: int to tk_long, long to tk_longlong,
        // byte to tk_octet and char to tk_wchar.
        TCKind kind = type == boolean.class ? TCKind.tk_boolean : type == byte.class ? TCKind.tk_octet
                : type == char.class ? TCKind.tk_wchar : type == short.class ? TCKind.tk_short
                : type == int.class ? TCKind.tk_long : type == long.class ? TCKind.tk_longlong
                : type == float.class ? TCKind.tk_float : type == double.class ? TCKind.tk_double : null;
        if (kind != null)
            return orb.get_primitive_tc(kind);
        // A String field is described as a boxed wide string value.
        if (type == String.class)
            return orb.create_value_box_tc("IDL:omg.org/CORBA/WStringValue:1.0", "WStringValue", orb.create_wstring_tc(0));
        // Any other type, arrays and interfaces included, is described as a value type with no
        // members.
        String name = type.getName().substring(type.getName().lastIndexOf('.') + 1);
        return orb.create_value_tc(RepositoryId.createForJavaType(type), name, VM_NONE.value, null, new ValueMember[0]);
    }

    private static Class classFor(String id)
    {
        // A null class name is reported as not an RMI id; both failures use COMPLETED_NO.
        String name = RepositoryId.getClassName(id);
        if (name == null)
            throw new BAD_PARAM("not an RMI repository id: " + id, 1229123843, CompletionStatus.COMPLETED_NO);
        try {
            return Util.loadClass(name, null, null);
        } catch (ClassNotFoundException ex) {
            throw new BAD_PARAM("class not found for " + id, 1229123844, CompletionStatus.COMPLETED_NO);
        }
    }
}
