package com.ibm.rmi.corba;

import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * TypeCodes of every kind.
 */
public class TypeCodeImpl extends org.omg.CORBA.TypeCode
{
    public TypeCodeImpl(int kind) { }
    public TypeCodeImpl(ORB orb, String id) { }
    public TypeCodeImpl(ORB orb, int kind, int bound) { }
    public TypeCodeImpl(ORB orb, int kind, int a, int b) { }
    public TypeCodeImpl(ORB orb, int kind, int length, TypeCode content) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) { }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members) { }

    public static TypeCode get_primitive_tc(TCKind kind)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_primitive_tc", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public java.lang.String name() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("name", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int length() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("length", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public java.lang.String id() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("id", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TCKind kind()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("kind", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public boolean equal(org.omg.CORBA.TypeCode a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("equal", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public boolean equivalent(org.omg.CORBA.TypeCode a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("equivalent", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode get_compact_typecode()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_compact_typecode", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int member_count() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("member_count", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public java.lang.String member_name(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("member_name", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode member_type(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("member_type", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Any member_label(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("member_label", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode discriminator_type() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("discriminator_type", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public int default_index() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("default_index", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode content_type() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("content_type", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public short fixed_digits() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("fixed_digits", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public short fixed_scale() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("fixed_scale", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public short member_visibility(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("member_visibility", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public short type_modifier() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("type_modifier", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.TypeCode concrete_base_type() throws org.omg.CORBA.TypeCodePackage.BadKind
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("concrete_base_type", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
