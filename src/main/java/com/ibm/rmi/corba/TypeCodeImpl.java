/*
 * Represents CORBA TypeCodes with one mutable class whose fields are filled per kind by the
 * constructors, while bit masks indexed by kind value decide which accessors apply and which
 * fields are compared. Recursive references are placeholder instances (kind -1). The struct, union
 * and value constructors bind these to the enclosing TypeCode through bindAll, either by
 * repository id or by nesting depth, and every accessor then goes through me() so a bound
 * placeholder behaves as its target. equal and equivalent share one structural walk that tracks
 * pairs already in progress so cycles end. get_compact_typecode clones the graph with names
 * blanked. A placeholder must be bound before any accessor is used on it, or BAD_TYPECODE is
 * thrown.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * TypeCodes of every kind. A recursive placeholder (kind -1) stands for the struct, union or
 * value that contains it once that TypeCode is made.
 */
public class TypeCodeImpl extends org.omg.CORBA.TypeCode implements Cloneable
{
    /** Kinds (as bit masks) having an id and name, members, member types, a length, a content type; complex kinds. */
    public static final long ID = 1L << 14 | 1L << 15 | 1L << 16 | 1L << 17 | 1L << 21 | 1L << 22 | 1L << 29 | 1L << 30 | 1L << 31 | 1L << 32;
    public static final long MEMBERS = 1L << 15 | 1L << 16 | 1L << 17 | 1L << 22 | 1L << 29;
    /**
     * MTYPES is MEMBERS minus the one kind whose members have names but no types, so member_type
     * rejects that kind while member_count and member_name still accept it.
     */
    public static final long MTYPES = MEMBERS & ~(1L << 17);
    public static final long LENGTH = 1L << 18 | 1L << 19 | 1L << 20 | 1L << 27;
    public static final long CONTENT = 1L << 19 | 1L << 20 | 1L << 21 | 1L << 30;
    /**
     * CDRReader reads the COMPLEX kinds as an encapsulation; any other kind except string, wstring
     * and fixed becomes a shared primitive instance.
     */
    public static final long COMPLEX = ID | 1L << 19 | 1L << 20;
    private static final long UNION = 1L << 16, FIXED = 1L << 28, VALUE = 1L << 29;
    /**
     * Cache indexed by kind value and filled lazily by get_primitive_tc; its 28 slots cover the
     * highest kind that method accepts, 27.
     */
    private static final TypeCode[] PRIMITIVES = new TypeCode[28];

    /**
     * Holds -1 for a placeholder; for any other instance it is the TCKind value tested against the
     * masks.
     */
    private int kind;
    /**
     * Default to empty rather than null, so compare and CDRReader can test the length without a
     * null check.
     */
    private String id = "", name = "";
    private String[] names;
    private TypeCode[] types;
    /**
     * labels (unions) and access (values) run parallel to names and types, one entry per member.
     */
    private Any[] labels;
    private short[] access;
    /**
     * content is the element or aliased type for the content kinds and the concrete base for
     * values; disc is the union discriminator type.
     */
    private TypeCode content, disc;
    /**
     * defaultIndex -1 means no default member; offset is used only on placeholders, where 0 means
     * match by id and a positive value means match the enclosing TypeCode that many levels up.
     */
    private int defaultIndex = -1, length, offset;
    private short digits, scale, modifier;
    /**
     * Set at most once, by bind, to the TypeCode this placeholder stands for.
     */
    private TypeCodeImpl ref;

    public TypeCodeImpl(int kind)
    {
        this.kind = kind;
    }

    public TypeCodeImpl(ORB orb, String id)
    {
        // offset stays 0, so bind matches this placeholder by id alone.
        this(-1);
        this.id = id;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound)
    {
        this(kind);
        length = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int a, int b)
    {
        this(kind);
        if (kind == TCKind._tk_fixed)
        {
            digits = (short) a;
            scale = (short) b;
            return;
        }
        // create_recursive_sequence_tc: the content is the enclosing TypeCode b levels up
        length = a;
        // The offset counts levels the way bind does: a sequence's content stays at the same
        // depth, and each member-type level adds one.
        TypeCodeImpl r = new TypeCodeImpl(-1);
        r.offset = b;
        content = r;
    }

    public TypeCodeImpl(ORB orb, int kind, int length, TypeCode content)
    {
        this(orb, kind, length);
        this.content = content;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name)
    {
        this(kind);
        // Null id or name becomes empty, keeping the non-null rule that id() and compare rely on.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members)
    {
        this(orb, kind, id, name);
        names = members;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members)
    {
        // types is filled before bindAll, which walks it to claim placeholders inside the members.
        this(orb, kind, id, name, new String[members.length]);
        types = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++)
        {
            names[i] = members[i].name;
            types[i] = members[i].type;
        }
        bindAll();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content)
    {
        this(orb, kind, id, name);
        this.content = content;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members)
    {
        this(orb, kind, id, name, new String[members.length]);
        disc = discriminator;
        types = new TypeCode[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++)
        {
            names[i] = members[i].name;
            types[i] = members[i].type;
            labels[i] = members[i].label;
            // An octet label marks the default member; CDRReader stores an octet 0 in the default
            // member's label for this purpose, and if several labels are octets the last one wins.
            if (labels[i].type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        bindAll();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members)
    {
        this(orb, kind, id, name, new String[members.length]);
        this.modifier = modifier;
        // The base type lives in content, which is where concrete_base_type reads it.
        content = base;
        types = new TypeCode[members.length];
        access = new short[members.length];
        for (int i = 0; i < members.length; i++)
        {
            names[i] = members[i].name;
            types[i] = members[i].type;
            access[i] = members[i].access;
        }
        bindAll();
    }

    private void bindAll()
    {
        // Direct member types are one level below this TypeCode, hence depth 1.
        for (int i = 0; i < types.length; i++)
            bind(types[i], 1);
    }

    /** Resolves the placeholders in t that stand for this TypeCode (by id, or by nesting depth). */
    private void bind(TypeCode t, int depth)
    {
        // Placeholders only exist as TypeCodeImpl, so other implementations are skipped.
        if (!(t instanceof TypeCodeImpl))
            return;
        TypeCodeImpl c = (TypeCodeImpl) t;
        if (c.kind == -1)
        {
            // A placeholder that is already bound is left alone, so the innermost matching
            // constructor claims it. Example: in struct A containing struct B containing a
            // sequence whose content has offset 2, B's bindAll reaches the content at depth 1 and
            // does not bind it. A's bindAll then reaches it through B at depth 2, and it binds to
            // A.
            if (c.ref == null && (c.offset == 0 ? id.equals(c.id) : c.offset == depth))
                c.ref = this;
            return;
        }
        // Member types go one level deeper and content stays at the same depth; when types exist,
        // content (a value's base) is not visited.
        if (c.types != null)
            for (int i = 0; i < c.types.length; i++)
                bind(c.types[i], depth + 1);
        else if (c.content != null)
            bind(c.content, depth);
    }

    private TypeCodeImpl me()
    {
        if (kind != -1)
            return this;
        // An unbound placeholder fails on every accessor, kind() included.
        if (ref == null)
            throw new BAD_TYPECODE("Unresolved recursive TypeCode " + id, 0x4942F301, CompletionStatus.COMPLETED_NO);
        return ref;
    }

    private static TypeCode real(TypeCode t)
    {
        return t instanceof TypeCodeImpl ? ((TypeCodeImpl) t).me() : t;
    }

    private TypeCodeImpl has(long mask) throws BadKind
    {
        TypeCodeImpl t = me();
        // The mask is shifted by the resolved kind. Example: for kind 16, (UNION >> 16) & 1 is 1,
        // so union accessors pass and any kind whose bit is clear gets BadKind.
        if ((mask >> t.kind & 1) == 0)
            throw new BadKind();
        return t;
    }

    private TypeCodeImpl at(long mask, int i) throws BadKind, Bounds
    {
        TypeCodeImpl t = has(mask);
        // The bound comes from names, which every member-bearing constructor sets.
        if (i < 0 || i >= t.names.length)
            throw new Bounds();
        return t;
    }

    public static TypeCode get_primitive_tc(TCKind kind)
    {
        int k = kind.value();
        // Kinds outside the accepted set are refused with BAD_PARAM; accepted kinds share one
        // cached instance per kind.
        if (k > 14 && k != 18 && (k < 23 || k > 27))
            throw new BAD_PARAM("Not a primitive TypeCode kind: " + k, 0x4942F302, CompletionStatus.COMPLETED_NO);
        if (PRIMITIVES[k] == null)
            PRIMITIVES[k] = k == TCKind._tk_objref ? new TypeCodeImpl(null, k, "IDL:omg.org/CORBA/Object:1.0", "Object") : new TypeCodeImpl(k);
        return PRIMITIVES[k];
    }

    public static TypeCode unalias(TypeCode t)
    {
        try
        {
            // Follows an alias chain to its first non-alias type; BadKind is not expected here,
            // and if it occurs the current type is returned.
            while (t.kind().value() == TCKind._tk_alias)
                t = t.content_type();
            return t;
        }
        catch (BadKind e)
        {
            return t;
        }
    }

    public TCKind kind()
    {
        // For a placeholder this reports the kind of its bound target.
        return TCKind.from_int(me().kind);
    }

    public String id() throws BadKind
    {
        return has(ID).id;
    }

    public String name() throws BadKind
    {
        return has(ID).name;
    }

    public int member_count() throws BadKind
    {
        return has(MEMBERS).names.length;
    }

    public String member_name(int i) throws BadKind, Bounds
    {
        return at(MEMBERS, i).names[i];
    }

    public TypeCode member_type(int i) throws BadKind, Bounds
    {
        // Member types go through real() so callers never receive a placeholder; content_type does
        // the same.
        return real(at(MTYPES, i).types[i]);
    }

    public Any member_label(int i) throws BadKind, Bounds
    {
        return at(UNION, i).labels[i];
    }

    public short member_visibility(int i) throws BadKind, Bounds
    {
        return at(VALUE, i).access[i];
    }

    public TypeCode discriminator_type() throws BadKind
    {
        return has(UNION).disc;
    }

    public int default_index() throws BadKind
    {
        return has(UNION).defaultIndex;
    }

    public int length() throws BadKind
    {
        return has(LENGTH).length;
    }

    public TypeCode content_type() throws BadKind
    {
        return real(has(CONTENT).content);
    }

    public short fixed_digits() throws BadKind
    {
        return has(FIXED).digits;
    }

    public short fixed_scale() throws BadKind
    {
        return has(FIXED).scale;
    }

    public short type_modifier() throws BadKind
    {
        return has(VALUE).modifier;
    }

    public TypeCode concrete_base_type() throws BadKind
    {
        return has(VALUE).content;
    }

    public boolean equal(TypeCode tc)
    {
        // A fresh seen list is used per call, so pairs from earlier comparisons never leak in.
        return compare(this, tc, false, new ArrayList());
    }

    public boolean equivalent(TypeCode tc)
    {
        return compare(this, tc, true, new ArrayList());
    }

    /** Compares a and b; pairs already under comparison (recursion) count as equal. */
    private static boolean compare(TypeCode a, TypeCode b, boolean equiv, List seen)
    {
        if (equiv)
        {
            // Aliases are stripped at every level, since recursive calls pass equiv on.
            a = unalias(a);
            b = unalias(b);
        }
        int k = a.kind().value();
        // The kind is read before the identity check, so an unbound placeholder throws
        // BAD_TYPECODE even when compared with itself.
        if (a == b)
            return true;
        if (k != b.kind().value())
            return false;
        // seen is a flat list of pairs (even index a, odd index b). A pair already present is
        // assumed equal, which ends recursion through cyclic types; pairs are never removed.
        for (int i = 0; i < seen.size(); i += 2)
            if (seen.get(i) == a && seen.get(i + 1) == b)
                return true;
        seen.add(a);
        seen.add(b);
        try
        {
            if ((ID >> k & 1) != 0)
            {
                // In equivalent, non-empty ids on both sides decide alone, and an empty id falls
                // through to structure. In equal, id and name must both match and structure is
                // checked as well.
                if (equiv && a.id().length() > 0 && b.id().length() > 0)
                    return a.id().equals(b.id());
                if (!equiv && !(a.id().equals(b.id()) && a.name().equals(b.name())))
                    return false;
            }
            if ((MEMBERS >> k & 1) != 0)
            {
                if (a.member_count() != b.member_count())
                    return false;
                // Member names matter only for equal; member types only for MTYPES kinds; union
                // labels compare through Any.equal; value members also compare visibility.
                for (int i = 0; i < a.member_count(); i++)
                    if (!equiv && !a.member_name(i).equals(b.member_name(i))
                        || (MTYPES >> k & 1) != 0 && !compare(a.member_type(i), b.member_type(i), equiv, seen)
                        || k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i))
                        || k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
                        return false;
            }
            if (k == TCKind._tk_union && (a.default_index() != b.default_index() || !compare(a.discriminator_type(), b.discriminator_type(), equiv, seen)))
                return false;
            if (k == TCKind._tk_value && (a.type_modifier() != b.type_modifier() || !compare(a.concrete_base_type(), b.concrete_base_type(), equiv, seen)))
                return false;
            // Length and content are compared only for the kinds flagged in LENGTH and CONTENT.
            if ((LENGTH >> k & 1) != 0 && a.length() != b.length()
                || (CONTENT >> k & 1) != 0 && !compare(a.content_type(), b.content_type(), equiv, seen))
                return false;
            return k != TCKind._tk_fixed || a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
        }
        catch (org.omg.CORBA.UserException e)
        {
            return false;
        }
    }

    public TypeCode get_compact_typecode()
    {
        return compact(new IdentityHashMap());
    }

    /**
     * done maps each original to its clone by identity. The entry is stored before descending, so
     * cycles reach back to the clone. The clone is shallow: id, labels and access are shared,
     * while names and types get new arrays.
     */
    private TypeCode compact(Map done)
    {
        // Placeholders resolve to their target, so the compact graph holds no placeholders and
        // recursion becomes direct references between clones.
        TypeCodeImpl t = me();
        TypeCodeImpl c = (TypeCodeImpl) done.get(t);
        if (c != null)
            return c;
        try
        {
            c = (TypeCodeImpl) t.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return t;
        }
        done.put(t, c);
        // Only names are blanked; the repository id is kept.
        c.name = "";
        if (t.names != null)
        {
            c.names = new String[t.names.length];
            java.util.Arrays.fill(c.names, "");
        }
        if (t.types != null)
        {
            c.types = new TypeCode[t.types.length];
            for (int i = 0; i < t.types.length; i++)
                c.types[i] = compact(t.types[i], done);
        }
        if (t.content != null)
            c.content = compact(t.content, done);
        if (t.disc != null)
            c.disc = compact(t.disc, done);
        return c;
    }

    private static TypeCode compact(TypeCode t, Map done)
    {
        // Other TypeCode implementations compact themselves and are not entered in done.
        return t instanceof TypeCodeImpl ? ((TypeCodeImpl) t).compact(done) : t.get_compact_typecode();
    }
}
