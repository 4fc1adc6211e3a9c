/*
 * Implements the CORBA Any as a TypeCode plus either a held object, for references and values, or
 * a private CDR buffer holding the value's encoding. Insert methods reset the Any through
 * type(tc), mark it set and write into a fresh buffer. Extract methods check the unaliased kind
 * and the set flag, then read from a new input stream over that buffer. read_value and write_value
 * move values between streams through copy, which walks the TypeCode recursively and re-encodes
 * every field.
 */
package com.ibm.rmi.corba;

import java.io.Serializable;
import java.math.BigDecimal;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;

/**
 * An Any. Object references and values are kept as objects; every other value as its CDR
 * encoding in a stream of the ORB's code sets.
 */
public class AnyImpl extends org.omg.CORBA.Any
{
    /**
     * Bit mask indexed by TCKind value: bits 14, 29, 30 and 32 are tk_objref, tk_value,
     * tk_value_box and tk_abstract_interface, the kinds held in obj rather than data; a kind k is
     * tested as (OBJECTS >> k & 1).
     */
    private static final long OBJECTS = 1L << 14 | 1L << 29 | 1L << 30 | 1L << 32;

    private final ORB orb;
    /**
     * A new Any has the tk_null TypeCode and is unset; write_value accepts that state and writes
     * nothing.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /**
     * Encoding of a non-object value; null for object kinds and after type(tc).
     */
    private CDROutputStream data;
    private java.lang.Object obj;
    /**
     * False after type(tc) until a value is inserted or read; check and write_value depend on it.
     */
    private boolean set;

    public AnyImpl(ORB orb)
    {
        this.orb = orb;
    }

    private static int kind(TypeCode tc)
    {
        // Aliases are stripped first, so an alias of long passes the tk_long check and is copied
        // as a long.
        return TypeCodeImpl.unalias(tc).kind().value();
    }

    public void type(TypeCode tc)
    {
        // Changing the TypeCode discards any held value and leaves the Any unset, so the value
        // must be set after the type, not before.
        type = tc;
        data = null;
        obj = null;
        set = false;
    }

    public TypeCode type()
    {
        return type;
    }

    private OutputStream put(int kind)
    {
        // Each insert replaces the TypeCode with the primitive one for its kind and gets a new
        // buffer, dropping the previous value's bytes.
        type(TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind)));
        set = true;
        return data = new CDROutputStream(orb);
    }

    private void check(long kinds)
    {
        // Fails when the unaliased kind's bit is not in kinds or when no value is set; e.g.
        // extract_long on an Any holding a short shifts bit 3 right by kind 2, gets 0 and throws
        // BAD_OPERATION.
        if ((kinds >> kind(type) & 1) == 0 || !set)
            throw new BAD_OPERATION("The Any does not hold that type", 0x4942F30D, CompletionStatus.COMPLETED_NO);
    }

    private CDRReader get(int kind)
    {
        check(1L << kind);
        // Every extract reads through a new input stream over the stored bytes, so repeated
        // extracts return the same value.
        return (CDRReader) data.create_input_stream();
    }

    public boolean equal(Any a)
    {
        // Anys are equal only when their TypeCodes are equal; after that, object kinds compare the
        // held objects and all other kinds compare byte for byte.
        if (!type.equal(a.type()))
            return false;
        if ((OBJECTS >> kind(type) & 1) != 0)
        {
            Object o = a instanceof AnyImpl ? ((AnyImpl) a).obj : a;
            // object references compare as _is_equivalent does
            return obj instanceof org.omg.CORBA.Object && o instanceof org.omg.CORBA.Object
                    ? ((org.omg.CORBA.Object) obj)._is_equivalent((org.omg.CORBA.Object) o) : java.util.Objects.equals(obj, o);
        }
        // Both values are re-encoded into fresh streams of this ORB before comparing; an unset Any
        // of a kind above tk_void makes encode throw BAD_OPERATION.
        return java.util.Arrays.equals(encode(this), encode(a));
    }

    private byte[] encode(Any a)
    {
        CDROutputStream out = new CDROutputStream(orb);
        a.write_value(out);
        return out.toByteArray();
    }

    public void read_value(InputStream in, TypeCode tc)
    {
        // type(tc) resets the Any first. Object kinds are unmarshalled against the unaliased
        // TypeCode and kept as objects, and anything else is copied field by field into a new
        // buffer in this ORB's encoding.
        type(tc);
        if ((OBJECTS >> kind(tc) & 1) != 0)
            obj = readObject(TypeCodeImpl.unalias(tc), in);
        else
            copy(tc, in, data = new CDROutputStream(orb));
        // The Any counts as set only after the read succeeds; an exception from copy leaves it
        // unset.
        set = true;
    }

    public void write_value(OutputStream out)
    {
        int k = kind(type);
        // Kinds above tk_void need a value, while tk_null and tk_void write nothing and so are
        // allowed while unset.
        if (!set && k > TCKind._tk_void)
            throw new BAD_OPERATION("The Any holds no value", 0x4942F30E, CompletionStatus.COMPLETED_NO);
        if ((OBJECTS >> k & 1) != 0)
            writeObject(TypeCodeImpl.unalias(type), out, obj);
        else
            copy(type, data == null ? null : data.create_input_stream(), out);
    }

    public OutputStream create_output_stream()
    {
        return new CDROutputStream(orb);
    }

    public InputStream create_input_stream()
    {
        // A stored encoding is handed out as a new reader; object kinds have none, so they are
        // first marshalled into a temporary stream.
        if (data != null)
            return data.create_input_stream();
        CDROutputStream out = new CDROutputStream(orb);
        write_value(out);
        return out.create_input_stream();
    }

    private static java.lang.Object readObject(TypeCode tc, InputStream in)
    {
        int kind = tc.kind().value();
        // tc must already be unaliased. tk_value and tk_value_box reach read_value by repository
        // id, and a TypeCode whose id cannot be read yields null instead of failing.
        if (kind == TCKind._tk_objref)
            return in.read_Object();
        if (kind == TCKind._tk_abstract_interface)
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        try
        {
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(tc.id());
        }
        catch (org.omg.CORBA.TypeCodePackage.BadKind e)
        {
            return null;
        }
    }

    private static void writeObject(TypeCode tc, OutputStream out, java.lang.Object v)
    {
        // Mirrors readObject; a TypeCode whose id cannot be read writes nothing for the value.
        int kind = tc.kind().value();
        if (kind == TCKind._tk_objref)
            out.write_Object((org.omg.CORBA.Object) v);
        else if (kind == TCKind._tk_abstract_interface)
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(v);
        else
            try
            {
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v, tc.id());
            }
            catch (org.omg.CORBA.TypeCodePackage.BadKind e)
            {
            }
    }

    /** Copies one value of type tc from in to out (re-encoding chars and alignment). */
    public static void copy(TypeCode tc, InputStream in, OutputStream out)
    {
        try
        {
            // The wire layout follows only the TypeCode, so in must be positioned at a value of
            // type tc; nested types recurse, and a kind not listed ends in MARSHAL.
            int k = tc.kind().value();
            switch (k)
            {
            // Null and void have no encoding, so in is never read here and may be null.
            case TCKind._tk_null:
            case TCKind._tk_void:
                return;
            case TCKind._tk_short:
            case TCKind._tk_ushort:
                out.write_short(in.read_short());
                return;
            case TCKind._tk_long:
            case TCKind._tk_ulong:
            // Enums travel as their ordinal in a 32-bit long.
            case TCKind._tk_enum:
                out.write_long(in.read_long());
                return;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                out.write_longlong(in.read_longlong());
                return;
            case TCKind._tk_float:
                out.write_float(in.read_float());
                return;
            case TCKind._tk_double:
                out.write_double(in.read_double());
                return;
            case TCKind._tk_boolean:
                out.write_boolean(in.read_boolean());
                return;
            case TCKind._tk_char:
                out.write_char(in.read_char());
                return;
            case TCKind._tk_wchar:
                out.write_wchar(in.read_wchar());
                return;
            case TCKind._tk_octet:
                out.write_octet(in.read_octet());
                return;
            // Nested Anys go through read_any and write_any, which carry their own TypeCode.
            case TCKind._tk_any:
                out.write_any(in.read_any());
                return;
            case TCKind._tk_TypeCode:
                out.write_TypeCode(in.read_TypeCode());
                return;
            case TCKind._tk_string:
                out.write_string(in.read_string());
                return;
            case TCKind._tk_wstring:
                out.write_wstring(in.read_wstring());
                return;
            case TCKind._tk_fixed:
                // Fixed is packed decimal with two digits per octet plus a sign nibble, giving
                // (digits + 2) / 2 octets; fixed<5,2> and fixed<4,2> both take 3 octets.
                byte[] b = new byte[(tc.fixed_digits() + 2) / 2];
                in.read_octet_array(b, 0, b.length);
                out.write_octet_array(b, 0, b.length);
                return;
            case TCKind._tk_except:
                // An exception starts with its repository id string and then falls through into
                // the struct case to copy its members; the missing return is what makes that
                // happen.
                out.write_string(in.read_string());
            case TCKind._tk_struct:
                for (int i = 0; i < tc.member_count(); i++)
                    copy(tc.member_type(i), in, out);
                return;
            case TCKind._tk_union:
                // The discriminator is copied to out and returned as a long, then compared with
                // each member label read as the same discriminator type.
                long d = discriminator(tc.discriminator_type(), in, out);
                int m = tc.default_index();
                for (int i = 0; i < tc.member_count(); i++)
                    if (i != tc.default_index() && discriminator(tc.discriminator_type(), tc.member_label(i).create_input_stream(), null) == d)
                        m = i;
                if (m >= 0)
                    copy(tc.member_type(m), in, out);
                return;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // Arrays take a fixed length from the TypeCode and have no count on the wire.
                // Sequences carry a ulong count that is written again before the elements, e.g. a
                // sequence of 3 shorts copies the count 3 and then three shorts.
                int n = k == TCKind._tk_array ? tc.length() : in.read_ulong();
                if (k == TCKind._tk_sequence)
                    out.write_ulong(n);
                for (int i = 0; i < n; i++)
                    copy(tc.content_type(), in, out);
                return;
            case TCKind._tk_alias:
                // Aliases recurse into their content type, so their values use the aliased type's
                // layout.
                copy(tc.content_type(), in, out);
                return;
            case TCKind._tk_objref:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_abstract_interface:
                // Object kinds are unmarshalled into objects and marshalled again, not copied as
                // bytes.
                writeObject(tc, out, readObject(tc, in));
                return;
            default:
                throw new MARSHAL("Cannot marshal TypeCode kind " + k, 0x4942F30F, CompletionStatus.COMPLETED_NO);
            }
        }
        catch (org.omg.CORBA.UserException e)
        {
            // These UserExceptions come from TypeCode accessors such as member_type (BadKind,
            // Bounds) when tc does not fit its kind, and surface as BAD_TYPECODE.
            throw new org.omg.CORBA.BAD_TYPECODE(e.toString(), 0x4942F306, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Reads a union discriminator (copying it to out unless null) as a long. */
    private static long discriminator(TypeCode tc, InputStream in, OutputStream out)
    {
        // Reading the discriminator consumes it. When it must also be copied, it is first buffered
        // in a temporary stream, copied from there to out, then decoded from a second reader over
        // that buffer.
        if (out != null)
        {
            CDROutputStream o = new CDROutputStream((ORB) in.orb());
            copy(tc, in, o);
            copy(tc, o.create_input_stream(), out);
            in = o.create_input_stream();
        }
        // Each discriminator becomes a long: boolean true is 1 and false 0, char and wchar give
        // their code unit, and any other kind, including enum, is read as a 32-bit long.
        switch (kind(tc))
        {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            return in.read_short();
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return in.read_longlong();
        case TCKind._tk_boolean:
            return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char:
            return in.read_char();
        case TCKind._tk_wchar:
            return in.read_wchar();
        default:
            return in.read_long();
        }
    }

    public short extract_short()
    {
        return get(TCKind._tk_short).read_short();
    }

    public void insert_short(short v)
    {
        put(TCKind._tk_short).write_short(v);
    }

    public int extract_long()
    {
        return get(TCKind._tk_long).read_long();
    }

    public void insert_long(int v)
    {
        put(TCKind._tk_long).write_long(v);
    }

    public long extract_longlong()
    {
        return get(TCKind._tk_longlong).read_longlong();
    }

    public void insert_longlong(long v)
    {
        put(TCKind._tk_longlong).write_longlong(v);
    }

    public short extract_ushort()
    {
        return get(TCKind._tk_ushort).read_ushort();
    }

    public void insert_ushort(short v)
    {
        put(TCKind._tk_ushort).write_ushort(v);
    }

    public int extract_ulong()
    {
        return get(TCKind._tk_ulong).read_ulong();
    }

    public void insert_ulong(int v)
    {
        put(TCKind._tk_ulong).write_ulong(v);
    }

    public long extract_ulonglong()
    {
        return get(TCKind._tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long v)
    {
        put(TCKind._tk_ulonglong).write_ulonglong(v);
    }

    public float extract_float()
    {
        return get(TCKind._tk_float).read_float();
    }

    public void insert_float(float v)
    {
        put(TCKind._tk_float).write_float(v);
    }

    public double extract_double()
    {
        return get(TCKind._tk_double).read_double();
    }

    public void insert_double(double v)
    {
        put(TCKind._tk_double).write_double(v);
    }

    public boolean extract_boolean()
    {
        return get(TCKind._tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean v)
    {
        put(TCKind._tk_boolean).write_boolean(v);
    }

    public char extract_char()
    {
        return get(TCKind._tk_char).read_char();
    }

    public void insert_char(char v)
    {
        put(TCKind._tk_char).write_char(v);
    }

    public char extract_wchar()
    {
        return get(TCKind._tk_wchar).read_wchar();
    }

    public void insert_wchar(char v)
    {
        put(TCKind._tk_wchar).write_wchar(v);
    }

    public byte extract_octet()
    {
        return get(TCKind._tk_octet).read_octet();
    }

    public void insert_octet(byte v)
    {
        put(TCKind._tk_octet).write_octet(v);
    }

    public Any extract_any()
    {
        return get(TCKind._tk_any).read_any();
    }

    public void insert_any(Any v)
    {
        put(TCKind._tk_any).write_any(v);
    }

    public String extract_string()
    {
        return get(TCKind._tk_string).read_string();
    }

    public void insert_string(String v)
    {
        put(TCKind._tk_string).write_string(v);
    }

    public String extract_wstring()
    {
        return get(TCKind._tk_wstring).read_wstring();
    }

    public void insert_wstring(String v)
    {
        put(TCKind._tk_wstring).write_wstring(v);
    }

    public TypeCode extract_TypeCode()
    {
        return get(TCKind._tk_TypeCode).read_TypeCode();
    }

    public void insert_TypeCode(TypeCode v)
    {
        put(TCKind._tk_TypeCode).write_TypeCode(v);
    }

    public BigDecimal extract_fixed()
    {
        try
        {
            // get has already checked that the unaliased type is tk_fixed, so the scale comes from
            // that TypeCode.
            return get(TCKind._tk_fixed).read_fixed((short) 0, TypeCodeImpl.unalias(type).fixed_scale());
        }
        catch (org.omg.CORBA.TypeCodePackage.BadKind e)
        {
            throw new BAD_OPERATION();
        }
    }

    public void insert_fixed(BigDecimal v)
    {
        // A negative scale is raised to 0, so 1.2E+3 counts as 1200 with four digits and scale 0.
        BigDecimal x = v.scale() < 0 ? v.setScale(0) : v;
        // The digit count is the decimal length of the unscaled magnitude, but at least the scale
        // so values below one fit; 12.345 gives fixed<5,3> and 0.05 (unscaled 5, scale 2) gives
        // fixed<2,2>.
        int digits = Math.max(x.unscaledValue().abs().toString().length(), x.scale());
        insert_fixed(v, orb.create_fixed_tc((short) digits, (short) x.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode tc)
    {
        try
        {
            // The TypeCode is queried before type(tc), so a non-fixed TypeCode fails with
            // BAD_INV_ORDER and leaves the previous value in place.
            short digits = tc.fixed_digits(), scale = tc.fixed_scale();
            type(tc);
            set = true;
            (data = new CDROutputStream(orb)).write_fixed(v, digits, scale);
        }
        catch (org.omg.CORBA.TypeCodePackage.BadKind e)
        {
            throw new org.omg.CORBA.BAD_INV_ORDER("Not a fixed TypeCode", 0x4942F310, CompletionStatus.COMPLETED_NO);
        }
    }

    public void insert_Streamable(org.omg.CORBA.portable.Streamable s)
    {
        // The streamable writes itself into a scratch stream and is read back through read_value,
        // so it is stored the same way as a value received off the wire.
        CDROutputStream out = new CDROutputStream(orb);
        s._write(out);
        read_value(out.create_input_stream(), s._type());
    }

    private void putObject(TypeCode tc, java.lang.Object v)
    {
        type(tc);
        // The object is stored as given, with no check that it matches tc.
        obj = v;
        set = true;
    }

    public org.omg.CORBA.Object extract_Object()
    {
        check(1L << TCKind._tk_objref);
        return (org.omg.CORBA.Object) obj;
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode tc)
    {
        // Only the unaliased kind of the TypeCode is checked, not whether the reference supports
        // that interface.
        if (kind(tc) != TCKind._tk_objref)
            throw new org.omg.CORBA.BAD_PARAM("Not an object reference TypeCode", 0x4942F311, CompletionStatus.COMPLETED_NO);
        putObject(tc, v);
    }

    public void insert_Object(org.omg.CORBA.Object v)
    {
        putObject(TypeCodeImpl.get_primitive_tc(TCKind.tk_objref), v);
    }

    public Serializable extract_Value()
    {
        // Accepts tk_value, tk_value_box and tk_abstract_interface; only tk_objref is removed from
        // the OBJECTS mask.
        check(OBJECTS & ~(1L << TCKind._tk_objref));
        return (Serializable) obj;
    }

    public void insert_Value(Serializable v, TypeCode tc)
    {
        putObject(tc, v);
    }

    public void insert_Value(Serializable v)
    {
        // A StreamableValue supplies its own TypeCode. Any other value gets a value TypeCode built
        // from its class's repository id, with an empty name, VM_NONE, no base and no members, and
        // null gets an empty id.
        putObject(v instanceof org.omg.CORBA.portable.StreamableValue ? ((org.omg.CORBA.portable.StreamableValue) v)._type()
            : orb.create_value_tc(v == null ? "" : com.ibm.rmi.util.RepositoryId.createForJavaType(v.getClass()), "", org.omg.CORBA.VM_NONE.value, null, new org.omg.CORBA.ValueMember[0]), v);
    }
}
