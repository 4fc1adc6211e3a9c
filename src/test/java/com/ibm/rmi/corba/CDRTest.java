/*
 * JUnit tests of the ORB's CDR encoding, TypeCodes and Anys, sharing one ORB created in init and
 * destroyed in end. They build TypeCodes of each kind and check their accessors, exceptions,
 * equality against equivalence, compact forms and recursion. They then write Anys and primitive
 * values through CDROutputStream and read them back, for two code set pairs and a hand-built
 * little-endian buffer, and check the failures on unmappable characters and wchars under GIOP 1.0.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;

class CDRTest
{
    /**
     * Static because init and end run once for the class; every test uses this ORB and the long
     * TypeCode l.
     */
    static ORB orb;
    static TypeCode l;

    @BeforeAll
    static void init()
    {
        orb = com.ibm.rmi.iiop.RemoteInvocationTest.orb();
        l = orb.get_primitive_tc(TCKind.tk_long);
        // Registered so the Point values written in streamRoundTripBothOrdersAndCodeSets can be
        // read back by read_value.
        orb.register_value_factory("IDL:test/Point:1.0", in -> in.read_value(new ValueFactoryTest.Point()));
    }

    @AfterAll
    static void end()
    {
        orb.destroy();
    }

    /**
     * Builds the one-member struct list most tests use, with a null type_def.
     */
    static StructMember[] m(String name, TypeCode t)
    {
        return new StructMember[] { new StructMember(name, t, null) };
    }

    @Test
    void typeCodesOfEachKind() throws Exception
    {
        TypeCode s = orb.create_struct_tc("IDL:S:1.0", "S", m("a", l));
        assertEquals("S", s.name());
        assertEquals("a", s.member_name(0));
        assertSame(l, s.member_type(0));
        Any seven = orb.create_any(), dflt = orb.create_any();
        seven.insert_long(7);
        dflt.insert_octet((byte) 0);
        // The second member's label is an octet 0, the default-label marker, so default_index is
        // 1.
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] { new UnionMember("x", seven, l, null), new UnionMember("d", dflt, s, null) });
        assertEquals(1, u.default_index());
        assertEquals(7, u.member_label(0).extract_long());
        assertEquals("B", orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "A", "B" }).member_name(1));
        TypeCode seq = orb.create_sequence_tc(5, s);
        assertEquals(5, seq.length());
        assertSame(s, orb.create_alias_tc("IDL:A:1.0", "A", seq).content_type().content_type());
        // A null concrete base gives a base type of kind tk_null.
        TypeCode v = orb.create_value_tc("IDL:V:1.0", "V", VM_TRUNCATABLE.value, null, new ValueMember[] { new ValueMember("m", "", "", "", l, null, PUBLIC_MEMBER.value) });
        assertEquals(TCKind.tk_null, v.concrete_base_type().kind());
        assertEquals(PUBLIC_MEMBER.value, v.member_visibility(0));
    }

    @Test
    void badKindAndBounds()
    {
        TypeCode e = orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "A" });
        // A primitive TypeCode has no id, so id() is BadKind.
        assertThrows(BadKind.class, l::id);
        // A one-member enum has only index 0, so index 1 is out of Bounds.
        assertThrows(Bounds.class, () -> e.member_name(1));
        // get_primitive_tc rejects a constructed kind such as tk_struct.
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(TCKind.tk_struct));
    }

    @Test
    void equalEquivalentAndCompact() throws Exception
    {
        TypeCode al = orb.create_alias_tc("IDL:L:1.0", "L", l);
        TypeCode s1 = orb.create_struct_tc("IDL:S:1.0", "S", m("a", l));
        TypeCode s2 = orb.create_struct_tc("", "T", m("b", al));
        TypeCode s3 = orb.create_struct_tc("", "S", m("a", l));
        assertTrue(s1.equal(orb.create_struct_tc("IDL:S:1.0", "S", m("a", l))));
        // equal compares the alias itself, so it differs from long, while equivalent looks through
        // the alias and matches.
        assertFalse(al.equal(l));
        assertTrue(al.equivalent(l));
        // s2 and s3 differ in name, member name and an aliased member, yet with both ids empty
        // equivalent still compares them by structure.
        assertFalse(s2.equal(s3));
        assertTrue(s2.equivalent(s3));
        // With both ids non-empty, equivalent goes by the ids, so different ids fail although the
        // structure matches.
        assertFalse(s1.equivalent(orb.create_struct_tc("IDL:S2:1.0", "S", m("a", l))));
        TypeCode c = s1.get_compact_typecode();
        // The compact form drops the name and member names but keeps the repository id.
        assertEquals("", c.name());
        assertEquals("", c.member_name(0));
        assertEquals("IDL:S:1.0", c.id());
        assertTrue(c.equivalent(s1));
    }

    @Test
    void recursiveTypeCodeMarshaling() throws Exception
    {
        // The recursive placeholder for IDL:Node:1.0 is resolved when the enclosing struct is
        // created, so the sequence's content becomes node itself.
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] { new StructMember("v", l, null),
            new StructMember("next", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")), null) });
        assertSame(node, node.member_type(1).content_type());
        // The older form gives an offset of 1, one level up, to the struct that holds the
        // sequence.
        TypeCode old = orb.create_struct_tc("IDL:Old:1.0", "Old", m("next", orb.create_recursive_sequence_tc(0, 1)));
        assertSame(old, old.member_type(0).content_type());
        assertTrue(old.get_compact_typecode().member_type(0).content_type().name().isEmpty());
        // Encodes a two-node list by hand: v=1, a sequence of length 1, then the inner node v=2
        // with an empty sequence.
        OutputStream value = orb.create_output_stream();
        value.write_long(1);
        value.write_ulong(1);
        value.write_long(2);
        value.write_ulong(0);
        Any a = orb.create_any();
        // Reads that encoding as a Node, then writes the Any with its TypeCode and reads it back,
        // which marshals the recursive TypeCode.
        a.read_value(value.create_input_stream(), node);
        OutputStream out = orb.create_output_stream();
        out.write_any(a);
        Any b = out.create_input_stream().read_any();
        assertTrue(b.type().equal(node));
        // The TypeCode read back is recursive too, not an unrolled copy.
        assertSame(b.type(), b.type().member_type(1).content_type());
        assertTrue(b.equal(a));
    }

    @Test
    void anyOfEachFamily()
    {
        // One Any per family: primitives, narrow and wide chars and strings, a TypeCode, a nested
        // Any, fixed, a streamable, a value box and an object reference.
        Any[] in = new Any[14];
        for (int i = 0; i < in.length; i++)
            in[i] = orb.create_any();
        in[0].insert_short((short) -3);
        // -1 as ulonglong is the largest unsigned 64-bit value.
        in[1].insert_ulonglong(-1L);
        in[2].insert_double(2.5);
        in[3].insert_boolean(true);
        in[4].insert_char('\u00e9');
        in[5].insert_wchar('\u20ac');
        in[6].insert_string("h\u00e9");
        in[7].insert_wstring("w\u20ac");
        in[8].insert_TypeCode(orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "A" }));
        in[9].insert_any(in[7]);
        in[10].insert_fixed(new BigDecimal("-12.34"));
        // The streamable writes a one-element long sequence directly; _read stays empty because
        // the contents are read back through the Any's create_input_stream.
        in[11].insert_Streamable(new org.omg.CORBA.portable.Streamable()
        {
            public void _read(InputStream i)
            {
            }

            public void _write(OutputStream o)
            {
                o.write_ulong(1);
                o.write_long(5);
            }

            public TypeCode _type()
            {
                return orb.create_sequence_tc(0, l);
            }
        });
        in[12].insert_Value("box", orb.create_value_box_tc(StringValueHelper.id(), "StringValue", orb.create_string_tc(0)));
        in[13].insert_Object(orb.IORToObject(new com.ibm.rmi.IOR("IDL:I:1.0", new Profile("localhost", 7, (byte) 1, (byte) 2, new byte[] { 9 }, null))));
        // All fourteen Anys go through one stream in order, so a wrong length for any one would
        // misalign every later read.
        CDROutputStream out = new CDROutputStream(orb);
        for (Any a : in)
            out.write_any(a);
        InputStream back = out.create_input_stream();
        for (Any a : in)
            assertTrue(a.equal(back.read_any()));
        // The fixed value keeps its scale, so the BigDecimal compares equal to -12.34.
        assertEquals(new BigDecimal("-12.34"), in[10].extract_fixed());
        assertEquals("w\u20ac", in[9].extract_any().extract_wstring());
        InputStream seq = in[11].create_input_stream();
        assertEquals(1, seq.read_ulong());
        assertEquals(5, seq.read_long());
        assertEquals("box", in[12].extract_Value());
    }

    @Test
    void anyTypeMismatch()
    {
        Any a = orb.create_any();
        a.insert_long(1);
        // The TypeCode must match exactly, so a long cannot be extracted as a ulong.
        assertThrows(BAD_OPERATION.class, a::extract_ulong);
        // Setting the type leaves no valid value, so even extract_long then fails.
        a.type(l);
        assertThrows(BAD_OPERATION.class, a::extract_long);
        // insert_Object with a TypeCode that is not an object reference kind is BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> a.insert_Object(null, l));
    }

    @Test
    void streamRoundTripBothOrdersAndCodeSets()
    {
        // Each pair is a char code set and a wchar code set, passed to the stream constructors in
        // that order.
        int[][] codeSets = { { 0x00010001, 0x00010100 }, { 0x05010001, 0x00010109 } };
        for (int[] cs : codeSets)
        {
            CDROutputStream out = new CDROutputStream(orb, cs[0], cs[1]);
            out.write_octet((byte) 1);
            out.write_double(-0.5);
            out.write_string(cs[0] == 0x05010001 ? "\u0101\u20ac" : "\u00e9");
            // substring(0, 3) keeps the Cyrillic letter and the whole surrogate pair for the
            // second wchar code set; the first gets only the letter, since it rejects the pair.
            out.write_wstring("\u0436\ud83d\ude00".substring(0, cs[1] == 0x00010109 ? 3 : 1));
            out.write_short_array(new short[] { 4, 5 }, 0, 2);
            // A null object reference and a null value must both come back as null.
            out.write_Object(null);
            out.write_value(null);
            ValueFactoryTest.Point p = new ValueFactoryTest.Point();
            p.x = 4;
            // Writing the same Point twice lets the reader return the identical instance the
            // second time, as assertSame checks.
            out.write_value(p);
            out.write_value(p);
            InputStream in = out.create_input_stream();
            assertEquals(1, in.read_octet());
            assertEquals(-0.5, in.read_double());
            assertEquals(cs[0] == 0x05010001 ? "\u0101\u20ac" : "\u00e9", in.read_string());
            assertEquals("\u0436\ud83d\ude00".substring(0, cs[1] == 0x00010109 ? 3 : 1), in.read_wstring());
            short[] s = new short[2];
            in.read_short_array(s, 0, 2);
            assertArrayEquals(new short[] { 4, 5 }, s);
            assertNull(in.read_Object());
            // read_value is declared on the CORBA_2_3 stream, so the portable stream is cast.
            org.omg.CORBA_2_3.portable.InputStream in2 = (org.omg.CORBA_2_3.portable.InputStream) in;
            assertNull(in2.read_value());
            java.io.Serializable v = in2.read_value();
            assertEquals(4, ((ValueFactoryTest.Point) v).x);
            assertSame(v, in2.read_value());
        }
        // little-endian GIOP 1.1: ulong 7, pad, double 1.5, wstring "hi"
        byte[] le = { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xf8, 0x3f, 3, 0, 0, 0, 'h', 0, 'i', 0, 0, 0 };
        // The true argument matches the buffer's little-endian byte order; the code sets are given
        // in char, wchar order.
        CDRInputStream in = new CDRInputStream(orb, le, le.length, true, 0x00010001, 0x00010100);
        // Set before reading, since the wstring layout depends on the GIOP version.
        in.setGIOPMinor(1);
        assertEquals(7, in.read_ulong());
        assertEquals(1.5, in.read_double());
        assertEquals("hi", in.read_wstring());
        // The partner service context data starts with a zero byte and holds the partner version
        // as an int at offset 4.
        byte[] ctx = orb.getPartnerServiceCtx().getData();
        assertEquals(0, ctx[0]);
        assertEquals(orb.getPartnerVersion(), java.nio.ByteBuffer.wrap(ctx).getInt(4));
        // Stringifies and parses an IOR whose profile carries the ORB's code set component,
        // checking that the type id and wchar code set survive.
        com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.parse(orb, new com.ibm.rmi.IOR("IDL:I:1.0", new Profile("localhost", 7, (byte) 1, (byte) 2, new byte[] { 9 },
            orb.getCodeSetComponentInfo())).stringify());
        assertEquals("IDL:I:1.0", ior.getTypeId());
        assertEquals(0x00010100, ior.getProfile().getCodeSetComponentInfo().getWCharCodeSet());
    }

    @Test
    void unmappableCharacters()
    {
        CDROutputStream iso = new CDROutputStream(orb, 0x00010001, 0x00010100);
        // Writing a character the code set cannot represent fails with DATA_CONVERSION instead of
        // substituting another.
        assertThrows(DATA_CONVERSION.class, () -> iso.write_string("\u0101"));
        assertThrows(DATA_CONVERSION.class, () -> iso.write_wstring("\ud83d\ude00"));
        assertThrows(DATA_CONVERSION.class, () -> new CDROutputStream(orb, 0x05010001, 0x00010109).write_char('\u00e9'));
        byte[] bad = { 0, 0, 0, 2, (byte) 0xc3, 0 };
        // A narrow string whose bytes do not decode in that code set fails on read as well.
        assertThrows(DATA_CONVERSION.class, () -> new CDRInputStream(orb, bad, 6, false, 0x05010001, 0x00010109).read_string());
        iso.setGIOPMinor(0);
        // Under GIOP 1.0, write_wchar is BAD_PARAM even for a plain ASCII character.
        assertThrows(BAD_PARAM.class, () -> iso.write_wchar('w'));
    }
}
