/*
 * Implements all the DynAny interfaces in one class whose behaviour is chosen by the unaliased
 * TypeCode kind, so operations first check that kind through must or target. Construction strips
 * aliases, flattens a value's inheritance chain into one struct TypeCode, and fills the tree
 * either by reading CDR from a stream or with per-kind defaults. Writing the tree to a CDR stream
 * and rebuilding from those bytes is how to_any, copy and assign move whole values, so their
 * results share no components with the source. A union's member is brought in line with its
 * discriminator only when n() runs, which write, equal, seek and the insert and get paths call
 * first.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.CDRWriter;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.*;

/**
 * One DynAny for every supported kind: leaves keep a Java value, constructed kinds a tree of
 * component DynAnys (a union holds its discriminator and, when active, its member; a value its
 * members, base types' first, or its boxed value, and val null when the value is null). Value and
 * value box are the only kinds past tk_fixed that it takes.
 */
public class DynAnyImpl extends org.omg.CORBA.LocalObject
    implements DynStruct, DynSequence, DynArray, DynEnum, DynUnion, DynFixed, DynValue, DynValueBox, BoxedValueHelper
{
    /**
     * Minor code for every BAD_TYPECODE and BAD_OPERATION raised here.
     */
    static final int MINOR = 0x49421A01;

    private final org.omg.CORBA.ORB orb;
    /**
     * The TypeCode as given, aliases included; type(), the equivalence checks and get_id use it.
     */
    private final TypeCode tc;
    /**
     * tc with aliases removed, except that for a value it is the flattened struct of all inherited
     * members; member, label, length and content lookups go to this.
     */
    private final TypeCode rt;
    /**
     * Kind of the unaliased TypeCode; a value keeps _tk_value here even though rt is a struct.
     */
    private final int kind;
    /**
     * Components of constructed kinds, null for leaves; for a union index 0 is the discriminator
     * and index 1, when present, the active member.
     */
    private DynAnyImpl[] comps;
    /**
     * Leaf value boxed as its Java type (an enum as its Integer ordinal); for a value or value
     * box, Boolean.TRUE when present and null when the value is null.
     */
    private Object val;
    /**
     * Current component index, or -1 when there is none.
     */
    private int cur = -1;
    /**
     * TypeCode member index of the active union member, -1 when none; n() compares it with the
     * discriminator's label.
     */
    private int mi = -1;

    /** Builds the DynAny from in, or with default values when in is null; BAD_TYPECODE for unsupported kinds. */
    DynAnyImpl(org.omg.CORBA.ORB orb, TypeCode tc, InputStream in)
    {
        this.orb = orb;
        this.tc = tc;
        TypeCode t = tc;
        // Follows the alias chain to the real type: an alias of an alias of long ends with kind
        // long.
        while (t.kind().value() == _tk_alias)
        {
            t = (TypeCode) q((x, i) -> x.content_type(), t, 0);
        }
        kind = t.kind().value();
        rt = kind == _tk_value ? flat(t) : t;
        init(in);
    }

    private interface Op
    {
        Object of(TypeCode t, int i) throws UserException;
    }

    /**
     * Turns the BadKind or Bounds a TypeCode accessor throws into BAD_TYPECODE, which
     * DynAnyFactoryImpl turns into InconsistentTypeCode during construction.
     */
    private static Object q(Op f, TypeCode t, int i)
    {
        try
        {
            return f.of(t, i);
        }
        catch (UserException e)
        {
            throw new BAD_TYPECODE(e.toString(), MINOR, CompletionStatus.COMPLETED_NO);
        }
    }

    private static int count(TypeCode t)
    {
        return (int) q((x, i) -> x.member_count(), t, 0);
    }

    private static int len(TypeCode t)
    {
        return (int) q((x, i) -> x.length(), t, 0);
    }

    /** BAD_OPERATION unless this DynAny is of kind a or b (a value also counts as the struct of its members). */
    private void must(int a, int b, String op)
    {
        // The rt test lets a value pass must(_tk_struct, ...), since its rt is a struct, so the
        // struct member operations also work on values.
        if (kind != a && kind != b && rt.kind().value() != a)
        {
            throw new BAD_OPERATION(op, MINOR, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A value's members as one struct TypeCode. */
    private TypeCode flat(TypeCode t)
    {
        java.util.List m = new java.util.ArrayList();
        // Walks from the derived value type through concrete_base_type until the chain ends in
        // null or a non-value kind. Inserting each level's members at the front keeps base members
        // first: D{y,z} over B{x} yields x, y, z.
        for (; t != null && t.kind().value() == _tk_value; t = (TypeCode) q((x, i) -> x.concrete_base_type(), t, 0))
        {
            for (int i = count(t) - 1; i >= 0; i--)
            {
                m.add(0, new StructMember((String) q(TypeCode::member_name, t, i), (TypeCode) q(TypeCode::member_type, t, i), null));
            }
        }
        // The struct gets an empty id and name; only its members are used.
        return orb.create_struct_tc("", "", (StructMember[]) m.toArray(new StructMember[0]));
    }

    private void init(InputStream in)
    {
        // Cleared first because init also re-initializes an existing DynAny from assign, from_any
        // and set_to_value.
        comps = null;
        switch (kind)
        {
        case _tk_value:
        case _tk_value_box:
            // Default members are built first; with a stream, the stream reads the value header
            // and, for a non-null value, calls this helper's read_value, which replaces them and
            // yields Boolean.TRUE, while a null value leaves val null.
            comps = members(null);
            val = in == null ? null : ((org.omg.CORBA_2_3.portable.InputStream) in).read_value((BoxedValueHelper) this);
            break;
        case _tk_except:
            // An exception's encoding starts with its repository id, which is skipped; the case
            // then falls through to read the members like a struct.
            if (in != null)
            {
                in.read_string();
            }
        case _tk_struct:
            comps = members(in);
            break;
        case _tk_sequence:
            // A sequence's length comes first on the stream; without a stream it starts empty.
            comps = kids(in == null ? 0 : in.read_ulong(), in);
            break;
        case _tk_array:
            comps = kids(len(rt), in);
            break;
        case _tk_union:
            // The discriminator is read from the stream, or defaulted, before any member.
            comps = new DynAnyImpl[] { new DynAnyImpl(orb, (TypeCode) q((t, i) -> t.discriminator_type(), rt, 0), in) };
            // With no stream member 0's label starts the discriminator, but when member 0 is the
            // default member it has no explicit label, so a value matching no label is chosen
            // instead.
            if (in == null && defIndex() == 0)
            {
                setFree();
            }
            else if (in == null)
            {
                comps[0].val = labelVal(0);
            }
            // Activates whichever member the discriminator selects, reading it next from the
            // stream when there is one.
            activate(label(ord(comps[0].val)), in);
            break;
        default:
            val = leaf(in);
        }
        // The first component starts current; leaves and empty containers have none.
        cur = n() == 0 ? -1 : 0;
    }

    private DynAnyImpl[] members(InputStream in)
    {
        // A value box has one component of the boxed content type; kids builds it like a
        // one-element array.
        if (kind == _tk_value_box)
        {
            return kids(1, in);
        }
        DynAnyImpl[] m = new DynAnyImpl[count(rt)];
        for (int i = 0; i < m.length; i++)
        {
            m[i] = new DynAnyImpl(orb, (TypeCode) q(TypeCode::member_type, rt, i), in);
        }
        return m;
    }

    // ---- BoxedValueHelper: a value's state, behind the header the CDR streams read and write

    public java.io.Serializable read_value(InputStream in)
    {
        // Reads the members from the stream and returns the marker that val keeps for a non-null
        // value.
        comps = members(in);
        return Boolean.TRUE;
    }

    public void write_value(org.omg.CORBA.portable.OutputStream out, java.io.Serializable v)
    {
        // Writes the members in order, the same layout read_value reads back.
        for (DynAnyImpl c : comps)
        {
            c.write((CDRWriter) out);
        }
    }

    public String get_id()
    {
        return (String) q((t, i) -> t.id(), tc, 0);
    }

    private DynAnyImpl[] kids(int n, InputStream in)
    {
        DynAnyImpl[] k = new DynAnyImpl[n];
        // All elements share the content type and are read one after another from the same stream,
        // so their order matches the encoding.
        TypeCode et = (TypeCode) q((t, i) -> t.content_type(), rt, 0);
        for (int i = 0; i < n; i++)
        {
            k[i] = new DynAnyImpl(orb, et, in);
        }
        return k;
    }

    private Object leaf(InputStream in)
    {
        // Without a stream each kind gets a zero-like default: 0, false, an empty string, an empty
        // Any, the tk_null TypeCode, a null reference or zero at the fixed type's scale.
        boolean d = in == null;
        switch (kind)
        {
        case _tk_null: case _tk_void: return null;
        case _tk_short: case _tk_ushort: return d ? (short) 0 : in.read_short();
        case _tk_long: case _tk_ulong: case _tk_enum: return d ? 0 : in.read_long();
        case _tk_longlong: case _tk_ulonglong: return d ? 0L : in.read_longlong();
        case _tk_float: return d ? 0f : in.read_float();
        case _tk_double: return d ? 0d : in.read_double();
        // The && keeps the stream from being read when there is none.
        case _tk_boolean: return !d && in.read_boolean();
        case _tk_char: return d ? (char) 0 : in.read_char();
        case _tk_wchar: return d ? (char) 0 : in.read_wchar();
        case _tk_octet: return d ? (byte) 0 : in.read_octet();
        case _tk_string: return d ? "" : in.read_string();
        case _tk_wstring: return d ? "" : in.read_wstring();
        case _tk_any: return d ? orb.create_any() : in.read_any();
        case _tk_TypeCode: return d ? orb.get_primitive_tc(tk_null) : in.read_TypeCode();
        case _tk_objref: return d ? null : in.read_Object();
        case _tk_fixed:
            int scale = (short) q((t, i) -> t.fixed_scale(), rt, 0);
            // The value read is moved left by the type's scale, so with scale 2 a read of 12345
            // becomes 123.45.
            return d ? BigDecimal.ZERO.setScale(scale) : in.read_fixed().movePointLeft(scale);
        default:
            // Kinds with no case here are refused; DynAnyFactoryImpl turns this into
            // InconsistentTypeCode.
            throw new BAD_TYPECODE("kind " + kind, MINOR, CompletionStatus.COMPLETED_NO);
        }
    }

    private void write(CDRWriter out)
    {
        // Only value and value box get this far past tk_fixed; a null val writes a null value,
        // otherwise this object is passed as both value and helper so write_value supplies the
        // state.
        if (kind >= _tk_value)
        {
            out.write_value(val == null ? null : this, this);
            return;
        }
        if (kind == _tk_except)
        {
            // Mirrors init: an exception's repository id precedes its members.
            out.write_string((String) q((t, i) -> t.id(), rt, 0));
        }
        if (kind == _tk_sequence)
        {
            // Sequence length precedes the elements, matching init's read_ulong.
            out.write_ulong(comps.length);
        }
        // Called for its side effect: a union's member is brought in line with its discriminator
        // before being written.
        n();
        if (comps != null)
        {
            for (DynAnyImpl c : comps)
            {
                c.write(out);
            }
            return;
        }
        switch (kind)
        {
        case _tk_short: case _tk_ushort: out.write_short((Short) val); break;
        case _tk_long: case _tk_ulong: case _tk_enum: out.write_long((Integer) val); break;
        case _tk_longlong: case _tk_ulonglong: out.write_longlong((Long) val); break;
        case _tk_float: out.write_float((Float) val); break;
        case _tk_double: out.write_double((Double) val); break;
        case _tk_boolean: out.write_boolean((Boolean) val); break;
        case _tk_char: out.write_char((Character) val); break;
        case _tk_wchar: out.write_wchar((Character) val); break;
        case _tk_octet: out.write_octet((Byte) val); break;
        case _tk_string: out.write_string((String) val); break;
        case _tk_wstring: out.write_wstring((String) val); break;
        case _tk_any: out.write_any((Any) val); break;
        case _tk_TypeCode: out.write_TypeCode((TypeCode) val); break;
        case _tk_objref: out.write_Object((org.omg.CORBA.Object) val); break;
        case _tk_fixed:
            BigDecimal v = (BigDecimal) val;
            // Digits come from the type, the scale from the stored BigDecimal.
            out.write_fixed(v, (short) q((t, i) -> t.fixed_digits(), rt, 0), (short) v.scale());
            break;
        default:
        }
    }

    private InputStream stream()
    {
        // Serializes the whole tree into a fresh ORB stream and returns a reader over those bytes;
        // to_any, copy and assign rebuild from it.
        CDRWriter out = (CDRWriter) orb.create_output_stream();
        write(out);
        return out.create_input_stream();
    }

    /** Component count; a union first follows a discriminator changed through its component. */
    private int n()
    {
        // If the discriminator was changed through get_discriminator, the member it now selects
        // replaces the old one with defaults; active member 1 and a discriminator now matching
        // member 2's label gives a fresh member 2.
        if (kind == _tk_union)
        {
            int i = label(ord(comps[0].val));
            if (i != mi)
            {
                activate(i, null);
            }
        }
        // A null value or value box reports no components though comps still holds defaults; a
        // union without an active member reports 1.
        return comps == null || val == null && kind >= _tk_value ? 0 : comps.length;
    }

    // ---- union helpers

    private int defIndex()
    {
        // -1 when the union has no default member.
        return (int) q((t, i) -> t.default_index(), rt, 0);
    }

    private static long ord(Object v)
    {
        // Reduces a discriminator value to a long so labels of any discriminator kind compare
        // alike: true is 1, 'A' is 65, an enum its ordinal.
        return v instanceof Boolean b ? (b ? 1 : 0)
            : v instanceof Character c ? c : ((Number) v).longValue();
    }

    private Object labelVal(int i)
    {
        Any l = (Any) q(TypeCode::member_label, rt, i);
        // The label Any is decoded with the discriminator's kind, so comps[0] must already exist.
        return comps[0].leaf(l.create_input_stream());
    }

    /** Index of the member whose explicit label is v, else the default index. */
    private int label(long v)
    {
        // The default member's entry is skipped, as its label is only a placeholder under the
        // CORBA union encoding.
        int n = count(rt);
        int def = defIndex();
        for (int i = 0; i < n; i++)
        {
            if (i != def && ord(labelVal(i)) == v)
            {
                return i;
            }
        }
        // No explicit match selects the default member, or -1 (no active member) when there is
        // none.
        return def;
    }

    /** Sets the discriminator to a value no explicit label uses; false when there is none. */
    private boolean setFree()
    {
        int dk = comps[0].kind;
        // Candidates are 0..max-1: both booleans, every enumerator, or member_count+1 integers;
        // with more candidates than explicit labels, an integer or char discriminator always finds
        // a free one.
        long max = dk == _tk_boolean ? 2 : dk == _tk_enum
            ? count(comps[0].rt) : count(rt) + 1;
        for (long v = 0; v < max; v++)
        {
            if (label(v) == defIndex())
            {
                // The candidate is stored as the boxed type leaf uses for that kind, so ord and
                // write handle it like a value read from a stream.
                comps[0].val = dk == _tk_boolean ? (Object) (v != 0)
                    : dk == _tk_char || dk == _tk_wchar ? (Object) (char) v
                    : dk == _tk_short || dk == _tk_ushort ? (Object) (short) v
                    : dk == _tk_longlong || dk == _tk_ulonglong ? (Object) v : (Object) (int) v;
                return true;
            }
        }
        return false;
    }

    private void activate(int i, InputStream in)
    {
        // The previous member is discarded; a new one is read from in or defaulted, and i below 0
        // leaves only the discriminator.
        mi = i;
        DynAnyImpl d = comps[0];
        comps = i < 0 ? new DynAnyImpl[] { d }
            : new DynAnyImpl[] { d, new DynAnyImpl(orb, (TypeCode) q(TypeCode::member_type, rt, i), in) };
    }

    // ---- DynAny

    public TypeCode type()
    {
        return tc;
    }

    public void assign(DynAny d) throws TypeMismatch
    {
        if (!tc.equivalent(d.type()))
        {
            throw new TypeMismatch();
        }
        // Rebuilding from d's serialized bytes gives this DynAny its own copy of d's state and
        // resets cur.
        init(((DynAnyImpl) d).stream());
    }

    public void from_any(Any a) throws TypeMismatch, InvalidValue
    {
        if (!tc.equivalent(a.type()))
        {
            throw new TypeMismatch();
        }
        // The equivalence check comes first so a mismatched Any never reaches init.
        init(a.create_input_stream());
    }

    public Any to_any()
    {
        Any a = orb.create_any();
        // The Any reads the serialized bytes under tc, keeping any alias.
        a.read_value(stream(), tc);
        return a;
    }

    public boolean equal(DynAny d)
    {
        DynAnyImpl o = (DynAnyImpl) d;
        // n() also syncs both unions' members before the counts are compared.
        if (!tc.equivalent(o.tc) || n() != o.n())
        {
            return false;
        }
        for (int i = 0; i < n(); i++)
        {
            if (!comps[i].equal(o.comps[i]))
            {
                return false;
            }
        }
        Object a = val, b = o.val;
        // Any and TypeCode leaves use their CORBA equal methods, other leaves Objects.equals;
        // constructed kinds have val null on both sides, and values compare their present-or-null
        // marker.
        return a instanceof Any x ? x.equal((Any) b)
            : a instanceof TypeCode t ? t.equal((TypeCode) b) : java.util.Objects.equals(a, b);
    }

    public void destroy()
    {
        // the tree is garbage collected
    }

    public DynAny copy()
    {
        // A deep copy: the new tree is rebuilt from this tree's bytes and shares nothing with it.
        return new DynAnyImpl(orb, tc, stream());
    }

    /** The DynAny an insert or get works on: this leaf, or the current component, which must be a leaf. */
    private DynAnyImpl target(int k) throws TypeMismatch, InvalidValue
    {
        // A leaf is its own target; a constructed DynAny hands the call to its current component,
        // whose unaliased kind must equal k exactly, so insert_long on a ulong fails with
        // TypeMismatch.
        DynAnyImpl d = this;
        n();
        if (comps != null)
        {
            if (cur < 0)
            {
                throw new InvalidValue();
            }
            d = comps[cur];
        }
        if (d.kind != k)
        {
            throw new TypeMismatch();
        }
        return d;
    }

    private void put(int k, Object v) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl d = target(k);
        // For strings a nonzero length() is the bound, so string<5> rejects "abcdef"; the
        // instanceof test comes first so length() is never asked of a non-string TypeCode.
        if (v instanceof String s && len(d.rt) != 0
            && s.length() > len(d.rt))
        {
            throw new InvalidValue();
        }
        d.val = v;
    }

    private Object get(int k) throws TypeMismatch, InvalidValue
    {
        return target(k).val;
    }

    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue { put(_tk_boolean, v); }
    public void insert_octet(byte v) throws TypeMismatch, InvalidValue { put(_tk_octet, v); }
    public void insert_char(char v) throws TypeMismatch, InvalidValue { put(_tk_char, v); }
    public void insert_short(short v) throws TypeMismatch, InvalidValue { put(_tk_short, v); }
    public void insert_ushort(short v) throws TypeMismatch, InvalidValue { put(_tk_ushort, v); }
    public void insert_long(int v) throws TypeMismatch, InvalidValue { put(_tk_long, v); }
    public void insert_ulong(int v) throws TypeMismatch, InvalidValue { put(_tk_ulong, v); }
    public void insert_float(float v) throws TypeMismatch, InvalidValue { put(_tk_float, v); }
    public void insert_double(double v) throws TypeMismatch, InvalidValue { put(_tk_double, v); }
    public void insert_string(String v) throws TypeMismatch, InvalidValue { put(_tk_string, v); }
    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue { put(_tk_objref, v); }
    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue { put(_tk_TypeCode, v); }
    public void insert_longlong(long v) throws TypeMismatch, InvalidValue { put(_tk_longlong, v); }
    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue { put(_tk_ulonglong, v); }
    public void insert_wchar(char v) throws TypeMismatch, InvalidValue { put(_tk_wchar, v); }
    public void insert_wstring(String v) throws TypeMismatch, InvalidValue { put(_tk_wstring, v); }
    public void insert_any(Any v) throws TypeMismatch, InvalidValue { put(_tk_any, v); }
    /**
     * The DynAny is stored as an Any, so the target must be of kind any.
     */
    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue { put(_tk_any, v.to_any()); }

    public void insert_val(java.io.Serializable v) throws TypeMismatch, InvalidValue
    {
        must(_tk_value, _tk_value_box, "insert_val");
        Any a = orb.create_any();
        // The whole value is replaced by round-tripping through an Any of this type.
        a.insert_Value(v, tc);
        from_any(a);
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue { return (Boolean) get(_tk_boolean); }
    public byte get_octet() throws TypeMismatch, InvalidValue { return (Byte) get(_tk_octet); }
    public char get_char() throws TypeMismatch, InvalidValue { return (Character) get(_tk_char); }
    public short get_short() throws TypeMismatch, InvalidValue { return (Short) get(_tk_short); }
    public short get_ushort() throws TypeMismatch, InvalidValue { return (Short) get(_tk_ushort); }
    public int get_long() throws TypeMismatch, InvalidValue { return (Integer) get(_tk_long); }
    public int get_ulong() throws TypeMismatch, InvalidValue { return (Integer) get(_tk_ulong); }
    public float get_float() throws TypeMismatch, InvalidValue { return (Float) get(_tk_float); }
    public double get_double() throws TypeMismatch, InvalidValue { return (Double) get(_tk_double); }
    public String get_string() throws TypeMismatch, InvalidValue { return (String) get(_tk_string); }
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue { return (org.omg.CORBA.Object) get(_tk_objref); }
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue { return (TypeCode) get(_tk_TypeCode); }
    public long get_longlong() throws TypeMismatch, InvalidValue { return (Long) get(_tk_longlong); }
    public long get_ulonglong() throws TypeMismatch, InvalidValue { return (Long) get(_tk_ulonglong); }
    public char get_wchar() throws TypeMismatch, InvalidValue { return (Character) get(_tk_wchar); }
    public String get_wstring() throws TypeMismatch, InvalidValue { return (String) get(_tk_wstring); }
    public Any get_any() throws TypeMismatch, InvalidValue { return (Any) get(_tk_any); }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue
    {
        Any a = get_any();
        // Returns a new tree built from the Any's contents, not linked to the stored Any.
        return new DynAnyImpl(orb, a.type(), a.create_input_stream());
    }

    public java.io.Serializable get_val()
    {
        must(_tk_value, _tk_value_box, "get_val");
        // Builds the value object from this tree's serialized form.
        return to_any().extract_Value();
    }

    public boolean seek(int index)
    {
        // Any index outside 0..n()-1, including negative ones, leaves no current component and
        // returns false.
        cur = index >= 0 && index < n() ? index : -1;
        return cur >= 0;
    }

    public void rewind()
    {
        seek(0);
    }

    public boolean next()
    {
        // From -1 this moves to 0, so next() after a failed seek starts over at the first
        // component.
        return seek(cur + 1);
    }

    public int component_count()
    {
        return n();
    }

    public DynAny current_component() throws TypeMismatch
    {
        // Leaves and empty structs or exceptions raise TypeMismatch; empty sequences, null values
        // and other containers with no current position return null.
        if (n() == 0 && (comps == null || kind == _tk_struct || kind == _tk_except))
        {
            throw new TypeMismatch();
        }
        return cur < 0 ? null : comps[cur];
    }

    // ---- DynStruct (structs and exceptions)

    public String current_member_name() throws TypeMismatch, InvalidValue
    {
        if (rt.kind() != tk_struct && kind != _tk_except)
        {
            throw new TypeMismatch();
        }
        if (cur < 0)
        {
            throw new InvalidValue();
        }
        // For a value, cur indexes the flattened members, base type members first.
        return (String) q(TypeCode::member_name, rt, cur);
    }

    public TCKind current_member_kind() throws TypeMismatch, InvalidValue
    {
        current_member_name();
        // Uses the member's TypeCode as declared, so an aliased member reports tk_alias.
        return comps[cur].tc.kind();
    }

    public NameValuePair[] get_members()
    {
        NameDynAnyPair[] p = get_members_as_dyn_any();
        NameValuePair[] r = new NameValuePair[p.length];
        for (int i = 0; i < p.length; i++)
        {
            // Each member is converted to an Any, so the result does not track later changes.
            r[i] = new NameValuePair(p[i].id, p[i].value.to_any());
        }
        return r;
    }

    public void set_members(NameValuePair[] v) throws TypeMismatch, InvalidValue
    {
        must(_tk_struct, _tk_except, "set_members");
        // The member count is fixed by the type, so the array must match it exactly.
        if (v.length != comps.length)
        {
            throw new InvalidValue();
        }
        DynAnyImpl[] k = new DynAnyImpl[v.length];
        for (int i = 0; i < v.length; i++)
        {
            String name = (String) q(TypeCode::member_name, rt, i);
            // An empty name matches any member; a non-empty one must equal the declared name at
            // that position.
            if (v[i].id.length() > 0 && !v[i].id.equals(name))
            {
                throw new TypeMismatch();
            }
            // Members go into a new array, so a failure part way leaves the old members in place;
            // from_any raises TypeMismatch when an Any's type is not equivalent.
            k[i] = new DynAnyImpl(orb, comps[i].tc, null);
            k[i].from_any(v[i].value);
        }
        comps = k;
        cur = k.length == 0 ? -1 : 0;
    }

    public NameDynAnyPair[] get_members_as_dyn_any()
    {
        must(_tk_struct, _tk_except, "get_members");
        NameDynAnyPair[] r = new NameDynAnyPair[comps.length];
        for (int i = 0; i < r.length; i++)
        {
            // The pairs hold the live components, so changes through them alter this struct.
            r[i] = new NameDynAnyPair((String) q(TypeCode::member_name, rt, i), comps[i]);
        }
        return r;
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] v) throws TypeMismatch, InvalidValue
    {
        NameValuePair[] p = new NameValuePair[v.length];
        for (int i = 0; i < v.length; i++)
        {
            // Converting to Anys makes set_members store fresh copies, not the given DynAnys.
            p[i] = new NameValuePair(v[i].id, v[i].value.to_any());
        }
        set_members(p);
    }

    // ---- DynSequence and DynArray

    public int get_length()
    {
        must(_tk_sequence, _tk_array, "get_length");
        // An array's length is its fixed bound; a sequence's is its current element count.
        return comps.length;
    }

    public void set_length(int len) throws InvalidValue
    {
        // Only sequences can change length; both arguments name tk_sequence.
        must(_tk_sequence, _tk_sequence, "set_length");
        // A bound of 0 means unbounded; sequence<long,3> rejects 4.
        if (len < 0 || len(rt) != 0 && len > len(rt))
        {
            throw new InvalidValue();
        }
        int old = comps.length;
        DynAnyImpl[] k = kids(len, null);
        // Kept elements are the same objects; new positions hold defaults and removed ones are
        // dropped.
        System.arraycopy(comps, 0, k, 0, Math.min(old, len));
        comps = k;
        // Cursor: -1 if empty or past the new end, the first new element if there was none and the
        // sequence grew, else unchanged; old length 2, cur -1, new length 5 gives cur 2.
        cur = len == 0 || cur >= len ? -1 : cur < 0 && len > old ? old : cur;
    }

    public Any[] get_elements()
    {
        must(_tk_sequence, _tk_array, "get_elements");
        Any[] r = new Any[comps.length];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = comps[i].to_any();
        }
        return r;
    }

    public void set_elements(Any[] v) throws TypeMismatch, InvalidValue
    {
        must(_tk_sequence, _tk_array, "set_elements");
        // Sequences may hold up to their bound (0 meaning none); arrays need exactly their length.
        if (kind == _tk_sequence ? len(rt) != 0 && v.length > len(rt) : v.length != len(rt))
        {
            throw new InvalidValue();
        }
        // Built apart from comps, so a failing element leaves the old elements in place.
        DynAnyImpl[] k = kids(v.length, null);
        for (int i = 0; i < v.length; i++)
        {
            k[i].from_any(v[i]);
        }
        comps = k;
        cur = k.length == 0 ? -1 : 0;
    }

    public DynAny[] get_elements_as_dyn_any()
    {
        must(_tk_sequence, _tk_array, "get_elements_as_dyn_any");
        // A new array, but the same component objects.
        return comps.clone();
    }

    public void set_elements_as_dyn_any(DynAny[] v) throws TypeMismatch, InvalidValue
    {
        Any[] a = new Any[v.length];
        for (int i = 0; i < v.length; i++)
        {
            a[i] = v[i].to_any();
        }
        set_elements(a);
    }

    // ---- DynEnum

    public String get_as_string()
    {
        must(_tk_enum, _tk_enum, "get_as_string");
        // val is the ordinal, so ordinal 1 of enum {A, B} gives "B".
        return (String) q(TypeCode::member_name, rt, (Integer) val);
    }

    public void set_as_string(String v) throws InvalidValue
    {
        must(_tk_enum, _tk_enum, "set_as_string");
        int n = count(rt);
        for (int i = 0; i < n; i++)
        {
            // Linear search by name; an unknown name raises InvalidValue and keeps the old value.
            if (q(TypeCode::member_name, rt, i).equals(v))
            {
                val = i;
                return;
            }
        }
        throw new InvalidValue();
    }

    public int get_as_ulong()
    {
        must(_tk_enum, _tk_enum, "get_as_ulong");
        return (Integer) val;
    }

    public void set_as_ulong(int v) throws InvalidValue
    {
        must(_tk_enum, _tk_enum, "set_as_ulong");
        // Valid ordinals are 0..member_count-1.
        if (v < 0 || v >= count(rt))
        {
            throw new InvalidValue();
        }
        val = v;
    }

    // ---- DynUnion

    public DynAny get_discriminator()
    {
        must(_tk_union, _tk_union, "get_discriminator");
        // The live discriminator: changing it through this reference switches the member on the
        // next n() call.
        return comps[0];
    }

    public void set_discriminator(DynAny d) throws TypeMismatch
    {
        // assign raises TypeMismatch unless d's type is equivalent to the discriminator's.
        get_discriminator().assign(d);
        // n() activates the member the new value selects; cur becomes 1 with an active member, 0
        // without.
        cur = n() - 1;
    }

    public void set_to_default_member() throws TypeMismatch
    {
        must(_tk_union, _tk_union, "set_to_default_member");
        if (defIndex() < 0)
        {
            throw new TypeMismatch();
        }
        // setFree picks a discriminator value matching no explicit label, which label maps to the
        // default index; n() then activates the default member.
        setFree();
        n();
        cur = 0;
    }

    public void set_to_no_active_member() throws TypeMismatch
    {
        must(_tk_union, _tk_union, "set_to_no_active_member");
        // Needs a union without a default member and a discriminator value that no label uses;
        // label then yields -1 and n() drops the member.
        if (defIndex() >= 0 || !setFree())
        {
            throw new TypeMismatch();
        }
        n();
        cur = 0;
    }

    public boolean has_no_active_member()
    {
        must(_tk_union, _tk_union, "has_no_active_member");
        // Only the discriminator remains when no member is active.
        return n() == 1;
    }

    public TCKind discriminator_kind()
    {
        return get_discriminator().type().kind();
    }

    public DynAny member() throws InvalidValue
    {
        if (has_no_active_member())
        {
            throw new InvalidValue();
        }
        // The live member DynAny; has_no_active_member ran n(), so it matches the discriminator.
        return comps[1];
    }

    public TCKind member_kind() throws InvalidValue
    {
        return member().type().kind();
    }

    public String member_name() throws InvalidValue
    {
        member();
        // mi is current because member() ran n().
        return (String) q(TypeCode::member_name, rt, mi);
    }

    // ---- DynFixed

    public String get_value()
    {
        must(_tk_fixed, _tk_fixed, "get_value");
        // Plain notation, never exponent form: scale 2 gives 123.45.
        return ((BigDecimal) val).toPlainString();
    }

    public boolean set_value(String v) throws TypeMismatch, InvalidValue
    {
        must(_tk_fixed, _tk_fixed, "set_value");
        BigDecimal b;
        try
        {
            // Surrounding blanks and a trailing d or D, as in an IDL fixed literal, are dropped
            // before parsing.
            b = new BigDecimal(v.trim().replaceFirst("[dD]$", ""));
        }
        catch (NumberFormatException e)
        {
            throw new TypeMismatch();
        }
        int digits = (short) q((t, i) -> t.fixed_digits(), rt, 0);
        int scale = (short) q((t, i) -> t.fixed_scale(), rt, 0);
        // Extra fraction digits are truncated toward zero to the type's scale.
        BigDecimal s = b.setScale(scale, RoundingMode.DOWN);
        // Integer digits may not exceed digits minus scale, and zero is always accepted; for
        // fixed<5,2>, 1234.5 raises InvalidValue, while 123.456 is stored as 123.45 and returns
        // false since digits were lost.
        if (s.precision() - s.scale() > digits - scale && s.signum() != 0)
        {
            throw new InvalidValue();
        }
        val = s;
        return s.compareTo(b) == 0;
    }

    // ---- DynValue and DynValueBox

    public boolean is_null()
    {
        must(_tk_value, _tk_value_box, "is_null");
        return val == null;
    }

    public void set_to_null()
    {
        must(_tk_value, _tk_value_box, "set_to_null");
        val = null;
        // Components are kept, but n() reports none while val is null.
        cur = -1;
    }

    public void set_to_value()
    {
        if (is_null())
        {
            // init leaves val null and cur -1 for a value, so val is set afterwards and seek(0)
            // then selects the first member, if any.
            init(null);
            val = Boolean.TRUE;
            seek(0);
        }
    }

    public Any get_boxed_value() throws InvalidValue
    {
        return get_boxed_value_as_dyn_any().to_any();
    }

    public void set_boxed_value(Any a) throws TypeMismatch
    {
        // The Any is first turned into a DynAny; set_boxed_value_as_dyn_any then copies it once
        // more.
        set_boxed_value_as_dyn_any(new DynAnyImpl(orb, a.type(), a.create_input_stream()));
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue
    {
        must(_tk_value_box, _tk_value_box, "get_boxed_value");
        if (val == null)
        {
            throw new InvalidValue();
        }
        return comps[0];
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch
    {
        must(_tk_value_box, _tk_value_box, "set_boxed_value");
        if (!comps[0].tc.equivalent(d.type()))
        {
            throw new TypeMismatch();
        }
        // A copy is stored, so later changes to d do not reach this box, and the box is marked
        // non-null.
        comps[0] = (DynAnyImpl) d.copy();
        val = Boolean.TRUE;
    }
}
