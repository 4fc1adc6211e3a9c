/*
 * Marshals CORBA TypeCodes, Anys, object references, fixed-point decimals and values onto the
 * inherited byte buffer. TypeCodes are written recursively, and each complex kind goes inside a
 * length-prefixed encapsulation. A TypeCode that appears again while its own encapsulation is
 * still open is written as a backward offset found through the typeCodes map. Values first pass
 * through reference, which writes null or an indirection, or else records where the value starts
 * in the values map. StreamableValues and boxed values are then written here; other Java values go
 * through writeReplace in writeJava, and an IIOPOutputStream bound to this writer writes their
 * state.
 */
package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.IdentityHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.IIOPOutputStream;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;

/**
 * TypeCodes, Anys, object references, values and encapsulations over the encoder.
 */
public abstract class CDRWriter extends EncoderOutputStream
{
    /**
     * Returned by fastWriteVal when only the value header has been written and the caller must
     * still write the object's state.
     */
    public static final int PENDING_WRITE = -2;

    /**
     * Identity maps from an object to the buffer offset where it starts. typeCodes holds only
     * TypeCodes whose encapsulation is still open, while values keeps every value written for the
     * life of this writer. Because the maps use identity, equal but distinct objects are each
     * written in full.
     */
    private final IdentityHashMap typeCodes = new IdentityHashMap(), values = new IdentityHashMap();
    /**
     * Writes Strings, and the codebase and id strings of a ClassDesc, as boxed wide-string values.
     */
    private static final BoxedValueHelper STRINGS = new org.omg.CORBA.WStringValueHelper();

    protected CDRWriter(com.ibm.rmi.corba.ORB orb, int charCodeSet, int wcharCodeSet)
    {
        super(orb, charCodeSet, wcharCodeSet);
    }

    public void close()
    {
    }

    /**
     * Writes Strings, Class objects (as ClassDesc) and IDL values whole; for other Java values
     * writes the header and returns PENDING_WRITE: IIOPOutputStream.simpleWriteObject writes the state.
     */
    public int fastWriteVal(java.io.Serializable v)
    {
        // Each branch either writes the value completely or leaves the header for the caller; a
        // String or StreamableValue already written becomes an indirection inside write_value.
        if (v instanceof String)
            write_value(v, STRINGS);
        else if (v instanceof StreamableValue)
            write_value(v);
        else if (!reference(v))
        {
            // reference returned false, so v is new and its start is recorded. An enum constant
            // with a body is an anonymous subclass, so the declaring class supplies the repository
            // id.
            if (!(v instanceof Class))
            {
                valueTag(RepositoryId.createForJavaType(v instanceof Enum ? ((Enum) v).getDeclaringClass() : v.getClass()));
                return PENDING_WRITE;
            }
            // A Class is written as a ClassDesc value whose two members are its codebase string
            // and its repository id, both as boxed strings.
            valueTag(RepositoryId.createForJavaType(javax.rmi.CORBA.ClassDesc.class));
            write_value(javax.rmi.CORBA.Util.getCodebase((Class) v), STRINGS);
            write_value(RepositoryId.createForJavaType((Class) v), STRINGS);
        }
        return 0;
    }

    /** A Java value after writeReplace; a replacement of another class is written in its place. */
    private void writeJava(Serializable v)
    {
        Serializable r = v;
        ObjectStreamClass d = ObjectStreamClass.lookup(v.getClass(), (short) 0, (short) 0);
        try
        {
            // A value already in values skips writeReplace, so a repeat occurrence reaches
            // fastWriteVal unchanged and is written as an indirection.
            if (d.hasWriteReplace() && !values.containsKey(v))
                r = (Serializable) d.getWriteReplaceMethod().invoke(v, new Object[0]);
        }
        catch (ReflectiveOperationException ex)
        {
            MARSHAL m = new MARSHAL("writeReplace failed on " + v.getClass().getName(), 1229125809, CompletionStatus.COMPLETED_NO);
            m.initCause(ex);
            throw m;
        }
        // A replacement of another class, or null, is written as a value of its own, and v is then
        // mapped to the replacement's offset so later occurrences of v point at it. A same-class
        // replacement is written in place of v.
        if (r != v && (r == null || r.getClass() != v.getClass()))
        {
            write_value(r);
            if (r != null)
                values.put(v, values.get(r));
        }
        else if (fastWriteVal(r) == PENDING_WRITE)
        {
            // The header is already written, so an IIOPOutputStream attached to this writer writes
            // the object's state directly after it.
            IIOPOutputStream s = JDKBridge.createOutputStream();
            s.setOrbStream(this);
            s.setUsingORB(true);
            s.simpleWriteObject(r);
        }
    }

    public void postFastWriteVal(boolean prevMustChunk)
    {
    }

    public boolean getPrevMustChunk()
    {
        return false;
    }

    public void setCodeSets(int charCodeSet, int wcharCodeSet)
    {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public void setIsCollocated(boolean collocated)
    {
    }

    public void setPartnerVersion(int version)
    {
    }

    public void setStreamFormatVersion(byte version)
    {
    }

    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        com.ibm.CORBA.iiop.CDRInputStream in = new com.ibm.CORBA.iiop.CDRInputStream(orb, java.util.Arrays.copyOf(buf, pos), pos, false, charCodeSet, wcharCodeSet);
        // The copy covers bytes 0 to pos, so later writes to this stream do not change what the
        // input stream reads; it reads with the same code sets and GIOP minor.
        in.setGIOPMinor(giopMinor);
        return in;
    }

    /** Starts an encapsulation in place: length placeholder, endian flag, alignment from here. */
    protected int[] beginEncapsulation()
    {
        // A zero placeholder is written and later patched by endEncapsulation; saved holds the
        // placeholder's offset and the enclosing base. The zero octet after it is the byte-order
        // flag, so the body is big-endian. Calls must pair in nested order.
        write_ulong(0);
        int[] saved = { pos - 4, base };
        base = pos;
        write_octet((byte) 0);
        return saved;
    }

    protected void endEncapsulation(int[] saved)
    {
        // n counts the bytes after the length field, flag included, and is stored big-endian: a
        // placeholder at 20 with pos 45 gives n = 21, bytes 00 00 00 15. Restoring base lets an
        // enclosing encapsulation keep its own alignment.
        int n = pos - saved[0] - 4;
        for (int i = 0; i < 4; i++)
            buf[saved[0] + i] = (byte) (n >> 24 - 8 * i);
        base = saved[1];
    }

    public void write_TypeCode(TypeCode tc)
    {
        try
        {
            writeTypeCode(tc);
        }
        catch (org.omg.CORBA.UserException e)
        {
            // BadKind or Bounds from a TypeCode accessor arrives as a UserException and is
            // rethrown as a system exception.
            throw new org.omg.CORBA.BAD_TYPECODE(e.toString(), 0x4942F306, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A TypeCode being written that occurs again inside itself is written as an indirection. */
    private void writeTypeCode(TypeCode tc) throws org.omg.CORBA.UserException
    {
        // Only a TypeCode still being written is in typeCodes, so this catches recursion, such as
        // a member that refers back to its enclosing type. The -1 marker is followed by an offset
        // relative to the offset field itself: a TypeCode begun at 16 and reached again with pos
        // 40 writes -24.
        Integer at = (Integer) typeCodes.get(tc);
        if (at != null)
        {
            write_long(-1);
            write_long(at - pos);
            return;
        }
        int k = tc.kind().value();
        // at is taken after alignment so that an indirection points at the kind field itself.
        align(4);
        at = pos;
        write_long(k);
        // Strings carry their bound, and fixed carries its digits and scale, as simple parameters
        // outside any encapsulation.
        if (k == TCKind._tk_string || k == TCKind._tk_wstring)
            write_ulong(tc.length());
        else if (k == TCKind._tk_fixed)
        {
            write_ushort(tc.fixed_digits());
            write_short(tc.fixed_scale());
        }
        // COMPLEX, ID, MEMBERS and CONTENT are bit masks indexed by kind value. A kind whose
        // COMPLEX bit is clear is finished here and is never stored for indirection.
        if ((TypeCodeImpl.COMPLEX >> k & 1) == 0)
            return;
        typeCodes.put(tc, at);
        int[] e = beginEncapsulation();
        if ((TypeCodeImpl.ID >> k & 1) != 0)
        {
            write_string(tc.id());
            write_string(tc.name());
        }
        if (k == TCKind._tk_union)
        {
            writeTypeCode(tc.discriminator_type());
            write_long(tc.default_index());
        }
        if (k == TCKind._tk_value)
        {
            write_short(tc.type_modifier());
            writeTypeCode(tc.concrete_base_type());
        }
        if ((TypeCodeImpl.MEMBERS >> k & 1) != 0)
        {
            write_ulong(tc.member_count());
            for (int i = 0; i < tc.member_count(); i++)
            {
                // The default member of a union gets a label of the discriminator type read from
                // eight zero bytes; each other union member writes the value of its own label Any.
                if (k == TCKind._tk_union && i == tc.default_index())
                    AnyImpl.copy(tc.discriminator_type(), new com.ibm.CORBA.iiop.CDRInputStream(orb, new byte[8], 8, false, charCodeSet, wcharCodeSet), this);
                else if (k == TCKind._tk_union)
                    tc.member_label(i).write_value(this);
                write_string(tc.member_name(i));
                // Enum members are names only; value members also carry a visibility.
                if (k != TCKind._tk_enum)
                    writeTypeCode(tc.member_type(i));
                if (k == TCKind._tk_value)
                    write_short(tc.member_visibility(i));
            }
        }
        if ((TypeCodeImpl.CONTENT >> k & 1) != 0)
        {
            writeTypeCode(tc.content_type());
            if (k == TCKind._tk_sequence || k == TCKind._tk_array)
                write_ulong(tc.length());
        }
        endEncapsulation(e);
        // Removing the entry once the encapsulation closes means a TypeCode reused later by a
        // sibling is written again in full rather than as an indirection.
        typeCodes.remove(tc);
    }

    public void write_any(org.omg.CORBA.Any any)
    {
        write_TypeCode(any.type());
        any.write_value(this);
    }

    public void write_Object(org.omg.CORBA.Object obj)
    {
        if (obj instanceof org.omg.CORBA.LocalObject)
            throw new MARSHAL("Cannot marshal a LocalObject", 0x4f4d0004, CompletionStatus.COMPLETED_NO);
        (obj == null ? com.ibm.rmi.IOR.NULL : (com.ibm.rmi.IOR) orb.objectToIOR(obj)).write(this);
    }

    public void write_fixed(BigDecimal v)
    {
        // Writes exactly as many digits as v needs. A negative scale is clamped to 0, so 1.2E+3
        // writes the digits of 1200.
        write_fixed(v, (short) -1, (short) Math.max(v.scale(), 0));
    }

    /** Packed decimal digits, sign nibble last; digits -1 writes all digits of v. */
    public void write_fixed(BigDecimal v, short digits, short scale)
    {
        // Extra fraction digits are cut with RoundingMode.DOWN, and the sign is kept apart from
        // the digit string.
        String s = v.setScale(scale, java.math.RoundingMode.DOWN).unscaledValue().abs().toString();
        if (digits < 0)
            digits = (short) s.length();
        if (s.length() > digits)
            throw new org.omg.CORBA.DATA_CONVERSION("fixed value exceeds " + digits + " digits", 0x4942F307, CompletionStatus.COMPLETED_NO);
        // Pads with zeros so the digits plus the sign nibble fill whole octets. -12.5 with digits
        // -1 and scale 1 gives "125d", octets 0x12 0x5d; 12.5 with digits 4 gives "00125c", octets
        // 0x00 0x12 0x5c.
        s = "0".repeat(digits - s.length() + 1 - digits % 2) + s + (v.signum() < 0 ? 'd' : 'c');
        for (int i = 0; i < s.length(); i += 2)
            write_octet((byte) Integer.parseInt(s.substring(i, i + 2), 16));
    }

    public void write_value(Serializable v)
    {
        write_value(v, (String) null);
    }

    public void write_value(Serializable v, Class c)
    {
        write_value(v, (String) null);
    }

    /** IDL values: StreamableValues, and boxed values through the Helper of their class or id. */
    public void write_value(Serializable v, String repositoryId)
    {
        if (v != null && !(v instanceof StreamableValue))
        {
            // With a repository id, the class name comes from that id; when it yields no name or
            // no helper is found, v is written as a plain Java value.
            String name = repositoryId == null ? v.getClass().getName() : CDRReader.className(repositoryId);
            BoxedValueHelper h = name == null ? null : CDRReader.boxHelper(name);
            if (h == null)
                writeJava(v);
            else
                write_value(v, h);
        }
        else if (!reference(v))
        {
            // The first truncatable id names the value's type in its header.
            valueTag(((StreamableValue) v)._truncatable_ids()[0]);
            ((StreamableValue) v)._write(this);
        }
    }

    public void write_value(Serializable v, BoxedValueHelper helper)
    {
        if (!reference(v))
        {
            valueTag(helper.get_id());
            helper.write_value(this, v);
        }
    }

    /** Writes null or the indirection to a value already written; else notes where v starts. */
    private boolean reference(Serializable v)
    {
        // A null is a single zero long; a repeat uses the -1 marker and a backward offset, as for
        // TypeCodes.
        if (v == null)
        {
            write_long(0);
            return true;
        }
        Integer at = (Integer) values.get(v);
        if (at != null)
        {
            write_long(-1);
            write_long(at - pos);
            return true;
        }
        // Alignment comes first so the recorded offset is where the value's header will begin.
        align(4);
        values.put(v, pos);
        return false;
    }

    private void valueTag(String id)
    {
        write_long(0x7fffff02);
        write_string(id);
    }

    public void write_abstract_interface(java.lang.Object obj)
    {
        // A leading boolean tells the reader whether an object reference or a value follows.
        boolean isObject = obj instanceof org.omg.CORBA.Object;
        write_boolean(isObject);
        if (isObject)
            write_Object((org.omg.CORBA.Object) obj);
        else
            write_value((Serializable) obj);
    }
}
