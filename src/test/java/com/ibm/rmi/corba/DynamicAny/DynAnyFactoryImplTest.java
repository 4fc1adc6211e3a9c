/*
 * Tests the DynAny factory that the ORB publishes as the "DynAnyFactory" initial reference. It
 * builds dynamic values from type codes or from Anys and checks how they behave. One ORB and one
 * factory are created before the first test, shared by every test, and the ORB is destroyed after
 * the last test. The tests cover a struct surviving CDR marshaling, type-mismatch and
 * invalid-value errors, valuetypes with a base type and a value box, union discriminator
 * selection, and bounds on sequences, strings and enums.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

class DynAnyFactoryImplTest
{
    /**
     * Shared by all tests: set in start and destroyed in stop, so no test may destroy it.
     */
    private static ORB orb;
    private static DynAnyFactory f;

    @BeforeAll
    static void start() throws Exception
    {
        orb = com.ibm.rmi.iiop.RemoteInvocationTest.orb();
        // narrow turns the generic reference into the DynAnyFactory interface; if resolving fails,
        // the whole class fails before any test runs.
        f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
    }

    @AfterAll
    static void stop()
    {
        orb.destroy();
    }

    private TypeCode tc(TCKind k)
    {
        return orb.get_primitive_tc(k);
    }

    @Test
    void structOfSequenceAndEnumSurvivesMarshaling() throws Exception
    {
        TypeCode color = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green", "blue" });
        TypeCode st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("nums", orb.create_sequence_tc(0, tc(TCKind.tk_long)), null),
            new StructMember("color", color, null) });
        // A struct DynAny made from a type code starts on its first member, so current_component
        // returns the "nums" sequence.
        DynStruct ds = DynStructHelper.narrow(f.create_dyn_any_from_type_code(st));
        DynSequence seq = DynSequenceHelper.narrow(ds.current_component());
        // The sequence starts empty; length 2 adds two default elements with the cursor on index
        // 0, so 7 goes to index 0 and, after next, 9 goes to index 1.
        seq.set_length(2);
        seq.insert_long(7);
        seq.next();
        seq.insert_long(9);
        // Moves the struct cursor to the Color member; "blue" is the third label, so its ordinal
        // is 2, which the last assertion checks.
        ds.next();
        DynEnumHelper.narrow(ds.current_component()).set_as_string("blue");

        // Writing to_any into a CDR stream and reading it back checks the value through encoding
        // as well as in memory.
        OutputStream out = orb.create_output_stream();
        out.write_any(ds.to_any());
        Any back = out.create_input_stream().read_any();

        // A DynAny built from the read-back Any must equal the original and start again on the
        // first member.
        DynStruct walk = DynStructHelper.narrow(f.create_dyn_any(back));
        assertTrue(walk.equal(ds));
        assertEquals("nums", walk.current_member_name());
        DynSequence ws = DynSequenceHelper.narrow(walk.current_component());
        // seek(1) returns true because a second element exists, and get_long reads the 9 stored
        // there.
        assertTrue(ws.seek(1));
        assertEquals(9, ws.get_long());
        assertTrue(walk.next());
        assertEquals(TCKind.tk_enum, walk.current_member_kind());
        assertEquals(2, DynEnumHelper.narrow(walk.current_component()).get_as_ulong());
    }

    @Test
    void typeMismatches() throws Exception
    {
        // A plain tk_long DynAny has no components, so inserting a string, taking a string Any or
        // DynAny, or asking for a component all raise TypeMismatch.
        DynAny l = f.create_dyn_any_from_type_code(tc(TCKind.tk_long));
        assertThrows(TypeMismatch.class, () -> l.insert_string("x"));
        Any s = orb.create_any();
        s.insert_string("x");
        assertThrows(TypeMismatch.class, () -> l.from_any(s));
        assertThrows(TypeMismatch.class, () -> l.assign(f.create_dyn_any(s)));
        assertThrows(TypeMismatch.class, () -> l.current_component());
        // A sequence made from a type code has length 0 and so no current element, which makes
        // insert_long raise InvalidValue rather than TypeMismatch.
        DynAny d = f.create_dyn_any_from_type_code(orb.create_sequence_tc(0, tc(TCKind.tk_long)));
        assertThrows(InvalidValue.class, () -> d.insert_long(1));
        // A native type code cannot back a DynAny, so the factory raises InconsistentTypeCode.
        assertThrows(InconsistentTypeCode.class,
            () -> f.create_dyn_any_from_type_code(orb.create_native_tc("IDL:N:1.0", "N")));
    }

    /**
     * Builds a one-entry public member list for value type codes; the id, defined-in and version
     * fields are left empty.
     */
    private ValueMember[] member(String name, TCKind k)
    {
        return new ValueMember[] { new ValueMember(name, "", "", "", tc(k), null, org.omg.CORBA.PUBLIC_MEMBER.value) };
    }

    @Test
    void valueWithBaseAndValueBox() throws Exception
    {
        TypeCode base = orb.create_value_tc("IDL:B:1.0", "B", org.omg.CORBA.VM_NONE.value, null, member("a", TCKind.tk_long));
        DynValue v = DynValueHelper.narrow(f.create_dyn_any_from_type_code(
            orb.create_value_tc("IDL:V:1.0", "V", org.omg.CORBA.VM_NONE.value, base, member("b", TCKind.tk_string))));
        // A value DynAny made from a type code starts null; set_to_value gives it members with the
        // base member first, so the cursor begins on the inherited "a" and then moves to "b".
        assertTrue(v.is_null());
        v.set_to_value();
        assertEquals("a", v.current_member_name());
        v.insert_long(5);
        v.next();
        v.insert_string("x");
        // copy must give an equal DynValue; get_members lists base and derived members together,
        // so index 1 is "b" holding "x".
        DynValue c = (DynValue) v.copy();
        assertTrue(c.equal(v));
        assertEquals("x", c.get_members()[1].value.extract_string());

        Any box = orb.create_any();
        // The wstring goes in through insert_Value with a value box type code, so create_dyn_any
        // returns a DynValueBox whose boxed Any holds "w".
        box.insert_Value("w", orb.create_value_box_tc(org.omg.CORBA.WStringValueHelper.id(), "WStringValue", orb.create_wstring_tc(0)));
        DynValueBox b = DynValueBoxHelper.narrow(f.create_dyn_any(box));
        assertEquals("w", b.get_boxed_value().extract_wstring());
        b.insert_val("z");
        assertEquals("z", b.to_any().extract_Value());
        // After set_to_null the box holds no value, so get_val returns null.
        b.set_to_null();
        assertNull(b.get_val());
    }

    private Any label(int v)
    {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    @Test
    void unionDiscriminatorsAndDefaultMembers() throws Exception
    {
        Any def = orb.create_any();
        // The octet zero label marks the default branch, so member "c" is chosen for any
        // discriminator other than 1 or 2.
        def.insert_octet((byte) 0);
        TypeCode ut = orb.create_union_tc("IDL:U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
            new UnionMember("a", label(1), tc(TCKind.tk_long), null),
            new UnionMember("b", label(2), tc(TCKind.tk_string), null),
            new UnionMember("c", def, tc(TCKind.tk_boolean), null) });
        DynUnion u = DynUnionHelper.narrow(f.create_dyn_any_from_type_code(ut));
        // A new union starts with the first branch's label, 1, so "a" is active; each new
        // discriminator reselects the member: 2 picks the string branch and 5, which matches no
        // label, picks the default "c".
        assertEquals(1, u.get_discriminator().get_long());
        assertEquals("a", u.member_name());
        u.get_discriminator().insert_long(2);
        assertEquals(TCKind.tk_string, u.member_kind());
        u.get_discriminator().insert_long(5);
        assertEquals("c", u.member_name());
        u.get_discriminator().insert_long(1);
        // set_to_default_member must choose a discriminator outside the labels 1 and 2; the test
        // checks that without fixing which value is used.
        u.set_to_default_member();
        assertEquals("c", u.member_name());
        int d = u.get_discriminator().get_long();
        assertTrue(d != 1 && d != 2);
        // This union has a default branch, so a member is always active and
        // set_to_no_active_member raises TypeMismatch.
        assertThrows(TypeMismatch.class, () -> u.set_to_no_active_member());

        Any t = orb.create_any();
        t.insert_boolean(true);
        // A boolean union with only a true branch and no default leaves no member for false, so
        // set_to_default_member is a mismatch, set_to_no_active_member is allowed, and member then
        // raises InvalidValue.
        DynUnion b = DynUnionHelper.narrow(f.create_dyn_any_from_type_code(orb.create_union_tc("IDL:V:1.0", "V",
            tc(TCKind.tk_boolean), new UnionMember[] { new UnionMember("x", t, tc(TCKind.tk_long), null) })));
        assertEquals("x", b.member_name());
        assertThrows(TypeMismatch.class, () -> b.set_to_default_member());
        b.set_to_no_active_member();
        assertTrue(b.has_no_active_member());
        assertThrows(InvalidValue.class, () -> b.member());
    }

    @Test
    void sequenceBoundsAndEnumNamesAndValues() throws Exception
    {
        // Holds at most 2 strings of at most 3 characters each: a length or element array of 3
        // fails, and so does the 4-character "abcd".
        DynSequence s = DynSequenceHelper.narrow(f.create_dyn_any_from_type_code(
            orb.create_sequence_tc(2, orb.create_string_tc(3))));
        assertThrows(InvalidValue.class, () -> s.set_length(3));
        assertThrows(InvalidValue.class, () -> s.set_elements(new Any[3]));
        s.set_length(2);
        // New elements start as empty strings.
        assertEquals("", s.get_string());
        assertThrows(InvalidValue.class, () -> s.insert_string("abcd"));

        DynEnum e = DynEnumHelper.narrow(f.create_dyn_any_from_type_code(
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "red", "green" })));
        // Ordinals count from 0, so 1 is "green"; ordinal 2 is out of range, and so is the unknown
        // label "blue".
        e.set_as_ulong(1);
        assertEquals("green", e.get_as_string());
        assertThrows(InvalidValue.class, () -> e.set_as_ulong(2));
        assertThrows(InvalidValue.class, () -> e.set_as_string("blue"));
    }
}
