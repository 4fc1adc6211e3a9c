/*
 * Decodes CDR data from a byte-array window in which pos advances from start toward end, alignment
 * is counted from start, and little selects the byte order. Encapsulations, used for complex
 * TypeCodes, temporarily narrow the window and reread the byte order, then restore both. TypeCodes
 * and values can point back to earlier data by offset, so each is recorded in an offset map as it
 * is read. Values are dispatched by repository id: RMI: ids go to Java deserialization through
 * IIOPInputStream, while IDL: ids go to a box helper, a value factory or a StreamableValue class.
 * fast_read_value stops after a Java value's header and leaves its class, id and offset for the
 * three getters.
 */
package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;

/**
 * Reads CDR in either byte order.
 */
public abstract class CDRReader extends org.omg.CORBA_2_3.portable.InputStream
{
    /**
     * Compared by identity; fast_read_value returns it in place of a Java value whose body is
     * still unread.
     */
    public static final java.io.Serializable PENDING_READ = new java.io.Serializable() { };

    protected com.ibm.rmi.corba.ORB orb;
    protected byte[] buf;
    /**
     * Alignment is counted from start, and end bounds every read through need; both move while an
     * encapsulation is open.
     */
    protected int start, pos, end;
    protected boolean little;
    /**
     * giopMinor defaults to 2, which selects octet-counted wide strings until setGIOPMinor changes
     * it.
     */
    protected int charCodeSet, wcharCodeSet, giopMinor = 2;
    private ClassLoader loader;
    /**
     * typeCodes maps the offset of a TypeCode's kind long to its id while that TypeCode is being
     * read, then to the finished TypeCode. values maps the offset of a value tag or id string to
     * what was read there, so both kinds of indirection share one map.
     */
    private final HashMap typeCodes = new HashMap(), values = new HashMap();
    /**
     * The offset of the tag of the value currently being read; it is saved and restored around
     * nested values.
     */
    private int valueStart;
    /**
     * True only during fast_read_value; readJava clears it on entry, so values nested inside a
     * Java value are read fully.
     */
    private boolean fastRead;
    private Class pendingClass;
    private String pendingId;
    /**
     * These three are filled by readJava on the fast path and returned by getValueClass,
     * getRepositoryIDString and get_offset.
     */
    private int pendingAt;

    protected CDRReader(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet)
    {
        this.orb = orb;
        this.buf = buf;
        // Reading starts at offset 0 with start 0, so alignment is counted from the first byte.
        end = size;
        little = littleEndian;
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public void closeBuffer()
    {
    }

    /**
     * Reads a value; for a Java value other than a Class only the header, returning PENDING_READ
     * with its class, id and offset kept for IIOPInputStream.simpleReadObject.
     */
    public java.io.Serializable fast_read_value()
    {
        fastRead = true;
        try
        {
            return readValue(null, null, null);
        }
        finally
        {
            // The flag is cleared even when the read throws, or a later read_value could stop
            // early.
            fastRead = false;
        }
    }

    /** Records v as the value at offset, so indirections to it resolve. */
    public void registerValue(int offset, Object v)
    {
        // Lets an object built for a PENDING_READ value replace the sentinel, so later
        // indirections to that offset return the object.
        values.put(offset, v);
    }

    private Serializable readJava(String id, int at)
    {
        boolean fast = fastRead;
        fastRead = false;
        try
        {
            // A ClassDesc value stands for a java.lang.Class: a codebase and a repository id
            // follow as values, and the class loaded from them is the result.
            if (id.startsWith("RMI:javax.rmi.CORBA.ClassDesc:"))
            {
                String codebase = (String) read_value(), repid = (String) read_value();
                return javax.rmi.CORBA.Util.loadClass(RepositoryId.getClassName(repid), codebase, loader);
            }
            Class k = javax.rmi.CORBA.Util.loadClass(RepositoryId.getClassName(id), null, loader);
            if (fast)
            {
                // On the fast path only the class is loaded; the caller reads the body later using
                // these fields.
                pendingClass = k;
                pendingId = id;
                pendingAt = at;
                return PENDING_READ;
            }
            IIOPInputStream s = JDKBridge.createInputStream();
            s.setOrbStream(this);
            s.setUsingORB(true);
            // The body is read by IIOPInputStream from this same stream, given the class, id and
            // tag offset.
            return (Serializable) s.simpleReadObject(k, id, at);
        }
        catch (ClassNotFoundException ex)
        {
            // A failed class load becomes MARSHAL, with the original exception kept as the cause.
            MARSHAL m = new MARSHAL(ex.toString(), 1229125808, CompletionStatus.COMPLETED_NO);
            m.initCause(ex);
            throw m;
        }
    }

    public void post_fast_read_value(boolean prevIsChunked)
    {
    }

    public boolean getPrevIsChunked()
    {
        return false;
    }

    public String getRepositoryIDString()
    {
        // Returns what the latest fast read stored; null before any.
        return pendingId;
    }

    public Class getValueClass()
    {
        return pendingClass;
    }

    public int get_offset()
    {
        return pendingAt;
    }

    public void setClassLoader(ClassLoader loader)
    {
        this.loader = loader;
    }

    public void setIsCollocated(boolean collocated)
    {
    }

    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    public void setCodeSets(int charCodeSet, int wcharCodeSet)
    {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public void setGIOPMinor(int minor)
    {
        giopMinor = minor;
    }

    public int available()
    {
        // Counts only to the end of the current window, so inside an encapsulation it counts just
        // the encapsulation's bytes.
        return end - pos;
    }

    /** Reads the endian flag octet that starts an encapsulation. */
    public void consumeEndian()
    {
        // Only the low bit of the flag octet counts: 1 means little-endian, 0 big-endian.
        little = (read_octet() & 1) != 0;
    }

    public void align(int n)
    {
        // Example: with start 0, pos 5 and n 4, (4 - 1) % 4 = 3 moves pos to 8; at pos 8, (4 - 0)
        // % 4 = 0 leaves it. Inside an encapsulation start is its flag octet, so alignment follows
        // the encapsulation.
        pos += (n - (pos - start) % n) % n;
    }

    private void need(int n)
    {
        // A negative n appears when a length read as a signed int is above the int range, and it
        // is refused like a read past the end.
        if (n < 0 || pos + n > end)
            throw new MARSHAL("Read past the end of the stream", 0x4942F309, CompletionStatus.COMPLETED_NO);
    }

    private long readN(int n)
    {
        align(n);
        need(n);
        long v = 0;
        // Example: bytes 01 02 give 0x0102 big-endian (first byte shifted by 8) and 0x0201
        // little-endian. The 0xffL mask stops sign bits from spreading.
        for (int i = 0; i < n; i++)
            v |= (buf[pos + i] & 0xffL) << 8 * (little ? i : n - 1 - i);
        pos += n;
        return v;
    }

    public byte read_octet()
    {
        need(1);
        return buf[pos++];
    }

    public boolean read_boolean()
    {
        return read_octet() != 0;
    }

    public short read_short()
    {
        // The narrowing casts keep only the low bits, so the unsigned reads return the same bit
        // pattern as the signed ones.
        return (short) readN(2);
    }

    public short read_ushort()
    {
        return read_short();
    }

    public int read_long()
    {
        return (int) readN(4);
    }

    public int read_ulong()
    {
        return read_long();
    }

    public long read_longlong()
    {
        return readN(8);
    }

    public long read_ulonglong()
    {
        return readN(8);
    }

    public float read_float()
    {
        return Float.intBitsToFloat((int) readN(4));
    }

    public double read_double()
    {
        return Double.longBitsToDouble(readN(8));
    }

    public char read_char()
    {
        need(1);
        // A char is one byte decoded with the negotiated char code set and must decode to exactly
        // one Java char.
        return single(CodeSetMapping.decode(buf, pos++, 1, charCodeSet));
    }

    /** The one char a char or wchar decodes to. */
    private static char single(String s)
    {
        if (s.length() != 1)
            throw new org.omg.CORBA.DATA_CONVERSION("Bad char", 0x4942F304, CompletionStatus.COMPLETED_NO);
        return s.charAt(0);
    }

    public String read_string()
    {
        // The length counts the terminating null, so n - 1 bytes are decoded and pos skips all n.
        // Example: n = 4 decodes 3 bytes; n = 0 gives an empty string.
        int n = read_ulong();
        need(n);
        String s = CodeSetMapping.decode(buf, pos, Math.max(n - 1, 0), charCodeSet);
        pos += n;
        return s;
    }

    private void checkWide()
    {
        // Wide data in GIOP 1.0 is refused unless the ORB's interop settings allow it; without an
        // ORB it is always refused.
        if (giopMinor == 0 && (orb == null || !orb.getInterop().allowReceivingGiop10Wchars()))
            throw new MARSHAL("wchar data received in GIOP 1.0", 0x4f4d0005, CompletionStatus.COMPLETED_NO);
    }

    /** GIOP 1.2 wide octets: a UTF-16 BOM is honoured, else UTF-16 is big-endian and UCS-2 in stream order. */
    private String wideOctets(int n)
    {
        need(n);
        // The UTF_16 charset honours a byte-order mark and otherwise reads big-endian, while UCS-2
        // follows the stream's byte order.
        String s = new String(buf, pos, n, wcharCodeSet == CodeSetMapping.UTF_16 ? StandardCharsets.UTF_16
                : wcharCodeSet == CodeSetMapping.UCS_2 && little ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        pos += n;
        return s;
    }

    public char read_wchar()
    {
        checkWide();
        // Before GIOP 1.2 a wchar is one aligned two-byte unit; from 1.2 it is an octet length
        // followed by that many octets.
        if (giopMinor < 2)
            return (char) read_ushort();
        return single(wideOctets(read_octet() & 0xff));
    }

    public String read_wstring()
    {
        checkWide();
        int n = read_ulong();
        // In GIOP 1.2 the length counts octets and there is no terminator. Earlier versions count
        // two-byte units including a trailing zero, which is dropped: n = 3 with units 'h', 'i', 0
        // gives "hi".
        if (giopMinor > 1)
            return wideOctets(n);
        // An overlong count is refused before the char array is allocated.
        need(2 * n);
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
            c[i] = (char) read_ushort();
        return new String(c, 0, n > 0 && c[n - 1] == 0 ? n - 1 : n);
    }

    public void read_octet_array(byte[] v, int off, int len)
    {
        need(len);
        System.arraycopy(buf, pos, v, off, len);
        pos += len;
    }

    public void read_boolean_array(boolean[] v, int off, int len)
    {
        // The array readers loop over single reads, so each element is aligned and bounds-checked
        // on its own.
        for (int i = off; i < off + len; i++)
            v[i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_wchar();
    }

    public void read_short_array(short[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len)
    {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_long();
    }

    public void read_ulong_array(int[] v, int off, int len)
    {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_longlong();
    }

    public void read_ulonglong_array(long[] v, int off, int len)
    {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            v[i] = read_double();
    }

    /** Reads packed decimal digits up to the sign nibble (scale 0). */
    public BigDecimal read_fixed()
    {
        StringBuilder b = new StringBuilder();
        while (true)
        {
            // Each octet holds two digits, and a low nibble above 9 is the sign, with 0xd meaning
            // negative. Example: octets 0x12 0x3d give "-123".
            int o = read_octet() & 0xff;
            b.append(o >> 4);
            if ((o & 15) > 9)
                return new BigDecimal((o & 15) == 0xd ? "-" + b : b.toString());
            b.append(o & 15);
        }
    }

    public BigDecimal read_fixed(short digits, short scale)
    {
        // digits is not used; scale moves the point, so 123 read with scale 2 gives 1.23.
        return read_fixed().movePointLeft(scale);
    }

    private int[] beginEncapsulation()
    {
        // The encapsulation length is checked against the current window before the window is
        // narrowed to it.
        int n = read_ulong();
        need(n);
        // Saves the outer window and byte order for endEncapsulation.
        int[] saved = { start, end, little ? 1 : 0 };
        start = pos;
        end = pos + n;
        consumeEndian();
        return saved;
    }

    private void endEncapsulation(int[] saved)
    {
        // Jumps to the encapsulation's end, so any unread trailing bytes are skipped.
        pos = end;
        start = saved[0];
        end = saved[1];
        little = saved[2] != 0;
    }

    /** An indirection to a TypeCode still being read becomes a recursive TypeCode of its id. */
    public TypeCode read_TypeCode()
    {
        // at, the offset of the kind long, is the key indirections use to find this TypeCode.
        int k = read_long(), at = pos - 4;
        if (k == -1)
        {
            // The offset is relative to the offset long itself, because pos is evaluated before
            // read_long advances it: an offset long at 100 holding -40 points to 60. A String
            // entry means that TypeCode is still being read, so this is recursion.
            Object t = typeCodes.get(pos + read_long());
            if (t instanceof String)
                return orb.create_recursive_tc((String) t);
            if (t == null)
                throw new MARSHAL("Bad TypeCode indirection", 0x4942F30A, CompletionStatus.COMPLETED_NO);
            return (TypeCode) t;
        }
        // These three kinds carry their parameters inline rather than in an encapsulation and are
        // not recorded for indirection.
        if (k == TCKind._tk_string)
            return orb.create_string_tc(read_ulong());
        if (k == TCKind._tk_wstring)
            return orb.create_wstring_tc(read_ulong());
        if (k == TCKind._tk_fixed)
            return orb.create_fixed_tc(read_ushort(), read_short());
        if (k < 0 || k > TCKind._tk_abstract_interface)
            throw new MARSHAL("Bad TypeCode kind " + k, 0x4942F30A, CompletionStatus.COMPLETED_NO);
        // Other simple kinds have no body and return the shared primitive instance.
        if ((TypeCodeImpl.COMPLEX >> k & 1) == 0)
            return TypeCodeImpl.get_primitive_tc(TCKind.from_int(k));
        int[] e = beginEncapsulation();
        String id = "", name = "";
        if ((TypeCodeImpl.ID >> k & 1) != 0)
        {
            id = read_string();
            name = read_string();
            // The id is recorded before members are read, so a nested indirection back to this
            // TypeCode becomes a placeholder that the TypeCodeImpl constructor binds by id.
            typeCodes.put(at, id);
        }
        TypeCode d = null, base = null;
        short modifier = 0;
        int def = 0;
        if (k == TCKind._tk_union)
        {
            d = read_TypeCode();
            // def is the index of the default member; -1 never matches a member index.
            def = read_long();
        }
        if (k == TCKind._tk_value)
        {
            modifier = read_short();
            base = read_TypeCode();
        }
        int n = (TypeCodeImpl.MEMBERS >> k & 1) != 0 ? read_ulong() : 0;
        // A member count larger than the remaining bytes is refused before the four arrays are
        // allocated.
        need(n);
        String[] names = new String[n];
        StructMember[] sm = new StructMember[n];
        UnionMember[] um = new UnionMember[n];
        ValueMember[] vm = new ValueMember[n];
        for (int i = 0; i < n; i++)
        {
            Any label = null;
            if (k == TCKind._tk_union)
            {
                label = orb.create_any();
                // Each label is read as a discriminator value; the default member's label is then
                // replaced by an octet 0, which TypeCodeImpl's union constructor takes as the
                // default marker.
                label.read_value(this, d);
                if (i == def)
                    label.insert_octet((byte) 0);
            }
            names[i] = read_string();
            // Enum members have names only, so no member type is read.
            TypeCode t = k == TCKind._tk_enum ? null : read_TypeCode();
            // All three member arrays are filled for every kind; only the one matching k is passed
            // on.
            sm[i] = new StructMember(names[i], t, null);
            um[i] = new UnionMember(names[i], label, t, null);
            if (k == TCKind._tk_value)
                vm[i] = new ValueMember(names[i], "", "", "", t, null, read_short());
        }
        TypeCode t;
        switch (k)
        {
        case TCKind._tk_objref: t = orb.create_interface_tc(id, name); break;
        case TCKind._tk_struct: t = orb.create_struct_tc(id, name, sm); break;
        case TCKind._tk_except: t = orb.create_exception_tc(id, name, sm); break;
        case TCKind._tk_union: t = orb.create_union_tc(id, name, d, um); break;
        case TCKind._tk_enum: t = orb.create_enum_tc(id, name, names); break;
        // For alias and value box, the content TypeCode follows the id and name.
        case TCKind._tk_alias: t = orb.create_alias_tc(id, name, read_TypeCode()); break;
        case TCKind._tk_value: t = orb.create_value_tc(id, name, modifier, base, vm); break;
        case TCKind._tk_value_box: t = orb.create_value_box_tc(id, name, read_TypeCode()); break;
        case TCKind._tk_native: t = orb.create_native_tc(id, name); break;
        case TCKind._tk_abstract_interface: t = orb.create_abstract_interface_tc(id, name); break;
        default:
            // Sequences and arrays carry their content TypeCode and then the bound.
            TypeCode c = read_TypeCode();
            int len = read_ulong();
            t = k == TCKind._tk_sequence ? orb.create_sequence_tc(len, c) : orb.create_array_tc(len, c);
        }
        endEncapsulation(e);
        if (id.length() > 0 && t instanceof TypeCodeImpl)
        {
            // A TypeCode with an id is interned in the ORB: a known equal TypeCode is reused,
            // otherwise this one is stored, replacing any differing entry under that id.
            TypeCodeImpl known = orb.getTypeCode(id);
            if (known != null && known.equal(t))
                t = known;
            else
                orb.setTypeCode(id, (TypeCodeImpl) t);
        }
        // The finished TypeCode replaces the id string, so later indirections return it rather
        // than a placeholder.
        typeCodes.put(at, t);
        return t;
    }

    public Any read_any()
    {
        TypeCode t = read_TypeCode();
        Any a = orb.create_any();
        a.read_value(this, t);
        return a;
    }

    public org.omg.CORBA.Object read_Object()
    {
        com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.read(this);
        // A null IOR reads as a null reference.
        return ior.isNull() ? null : orb.IORToObject(ior);
    }

    /** The reference as an instance of the given stub class, sharing the delegate. */
    public org.omg.CORBA.Object read_Object(Class c)
    {
        org.omg.CORBA.Object o = read_Object();
        // A null reference, or one already of the requested class, is returned as is.
        if (o == null || c.isInstance(o))
            return o;
        try
        {
            // The stub is made through its no-argument constructor and given the same delegate, so
            // both refer to one remote object; any failure becomes MARSHAL.
            org.omg.CORBA.portable.ObjectImpl stub = (org.omg.CORBA.portable.ObjectImpl) c.getDeclaredConstructor().newInstance();
            stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) o)._get_delegate());
            return stub;
        }
        catch (Exception ex)
        {
            throw new MARSHAL("Cannot make a " + c.getName() + " stub", 0x4942F30B, CompletionStatus.COMPLETED_NO);
        }
    }

    public Object read_abstract_interface()
    {
        // A leading boolean chooses the form: true for an object reference, false for a value.
        return read_boolean() ? read_Object() : read_value();
    }

    public Object read_abstract_interface(Class c)
    {
        return read_boolean() ? read_Object(c) : read_value(c);
    }

    public Serializable read_value()
    {
        return readValue(null, null, null);
    }

    public Serializable read_value(Class c)
    {
        return readValue(null, c, null);
    }

    public Serializable read_value(String repositoryId)
    {
        return readValue(repositoryId, null, null);
    }

    public Serializable read_value(BoxedValueHelper helper)
    {
        return readValue(null, null, helper);
    }

    /** Reads the state of the value whose header was just read into v (for value factories). */
    public Serializable read_value(Serializable v)
    {
        // v is registered before its state is read, so indirections inside that state back to the
        // value resolve to it.
        values.put(valueStart, v);
        ((StreamableValue) v)._read(this);
        return v;
    }

    /** A repository id or codebase string, or an indirection to one read before. */
    private String readId()
    {
        // -1 marks an indirection to an earlier string at a relative offset; otherwise pos is
        // rewound so read_string rereads the length.
        int n = read_long(), at = pos - 4;
        if (n == -1)
            return (String) values.get(pos + read_long());
        pos = at;
        String s = read_string();
        // Strings are recorded at their offset, sharing the values map with values.
        values.put(at, s);
        return s;
    }

    private Serializable readValue(String id, Class c, BoxedValueHelper helper)
    {
        int tag = read_long(), at = pos - 4;
        // Tag 0 is a null value; -1 is an indirection whose offset is relative to the offset long.
        if (tag == 0)
            return null;
        if (tag == -1)
        {
            Object v = values.get(pos + read_long());
            if (v == null)
                throw new MARSHAL("Bad value indirection", 0x4942F30C, CompletionStatus.COMPLETED_NO);
            return (Serializable) v;
        }
        // The top three bytes must be 0x7fffff and the 0x08 bit must be clear: 0x7fffff02 passes,
        // while 0x7fffff0a is refused.
        if ((tag & 0xffffff08) != 0x7fffff00)
            throw new MARSHAL("Unsupported value tag 0x" + Integer.toHexString(tag), 0x4942F30C, CompletionStatus.COMPLETED_NO);
        // When bit 1 is set, a codebase string is read to move past it; its value is not used.
        if ((tag & 1) != 0)
            readId();
        // Bits 6 choose: 2 reads one id that replaces the argument, 6 reads a count and then that
        // many ids keeping only the first, 0 keeps the argument id. Example: 0x7fffff06 with count
        // 2 uses the first id and reads past the second.
        if ((tag & 6) == 2)
            id = readId();
        else if ((tag & 6) == 6)
            for (int i = 0, n = read_long(); i < n; i++)
            {
                String s = readId();
                if (i == 0)
                    id = s;
            }
        // The outer valueStart is saved so a nested value cannot leave it pointing elsewhere;
        // finally restores it.
        int outer = valueStart;
        valueStart = at;
        try
        {
            Serializable v;
            if (helper != null)
                v = helper.read_value(this);
            else if (id != null && id.startsWith("RMI:"))
                v = readJava(id, at);
            else
            {
                // The class name comes from an IDL id, or from c when there is no id.
                String name = id != null ? className(id) : c == null ? null : c.getName();
                if (id != null && name == null)
                    throw new MARSHAL("Cannot read non-IDL value " + id, 0x4942F308, CompletionStatus.COMPLETED_NO);
                // Boxed values need no factory, so only other values look one up.
                BoxedValueHelper box = name == null ? null : boxHelper(name);
                org.omg.CORBA.portable.ValueFactory f = null;
                try
                {
                    // A factory is looked up only with an id and an ORB; BAD_PARAM from the lookup
                    // is treated as no factory.
                    if (box == null && id != null && orb != null)
                        f = orb.lookup_value_factory(id);
                }
                catch (org.omg.CORBA.BAD_PARAM ex)
                {
                }
                Class k = name == null ? null : load(name, loader);
                if (box != null)
                    v = box.read_value(this);
                else if (f != null)
                    v = f.read_value(this);
                else if (k != null && StreamableValue.class.isAssignableFrom(k))
                    v = read_value((Serializable) k.getDeclaredConstructor().newInstance());
                else
                    throw new MARSHAL("No value factory for " + id, 0x4f4d0001, CompletionStatus.COMPLETED_NO);
            }
            // On the fast path this records PENDING_READ, which registerValue can later replace.
            values.put(at, v);
            return v;
        }
        catch (ReflectiveOperationException ex)
        {
            // Reflective failures while creating the instance become MARSHAL.
            throw new MARSHAL("Cannot create value " + id, 0x4f4d0001, CompletionStatus.COMPLETED_NO);
        }
        finally
        {
            valueStart = outer;
        }
    }

    /** The Java class name of an IDL: repository id (IDL:a/b/C:1.0 is a.b.C, omg.org is org.omg), else null. */
    public static String className(String id)
    {
        // Only the first path segment is reversed: "IDL:x.y/Mod/T:1.0" gives "y.x.Mod.T".
        if (!id.startsWith("IDL:"))
            return null;
        String[] parts = id.substring(4, id.lastIndexOf(':')).split("/");
        java.util.List first = java.util.Arrays.asList(parts[0].split("\\."));
        java.util.Collections.reverse(first);
        parts[0] = String.join(".", first);
        return String.join(".", parts);
    }

    static Class load(String name, ClassLoader l)
    {
        // Without a loader the context loader is used, then Class.forName's default; a missing
        // class or a linkage error gives null.
        if (l == null)
            l = Thread.currentThread().getContextClassLoader();
        try
        {
            return l == null ? Class.forName(name) : Class.forName(name, true, l);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }

    /** The BoxedValueHelper of an IDL value box class (its Helper class), or null. */
    static BoxedValueHelper boxHelper(String name)
    {
        try
        {
            // If the Helper class is missing, load returns null and the resulting exception is
            // caught like any other failure; a class that is not a BoxedValueHelper also gives
            // null.
            Object h = load(name + "Helper", null).getDeclaredConstructor().newInstance();
            return h instanceof BoxedValueHelper ? (BoxedValueHelper) h : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
