/*
 * Checks FastPathForCollocated.deepCopy and value marshalling against Java serialization rules.
 * graph builds one object graph with a cycle, shared references, sorted collections with custom
 * comparators, an array, an Externalizable, a writeReplace/readResolve pair, an enum constant with
 * a body and a Class, and check compares a copy with the original. The hook classes change values
 * on every pass through their write and read methods and append to log, so check can tell how many
 * serialization passes a copy went through. The rules test covers classes that cannot be copied
 * and classes defined apart from the test's own class loader.
 */
package com.ibm.rmi.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.util.*;

import org.junit.jupiter.api.*;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Each test fails if it runs longer than 20 seconds.
 */
@Timeout(20)
class DeepCopyTest
{
    /**
     * One ORB for the whole class, made in init and destroyed in done.
     */
    static ORB orb;
    /**
     * The hooks append here during copies; check reads the list and clears it.
     */
    static final List<String> log = new ArrayList<>();
    static final ClassLoader LOADER = DeepCopyTest.class.getClassLoader();

    @BeforeAll
    static void init()
    {
        orb = com.ibm.rmi.iiop.RemoteInvocationTest.orb();
    }

    @AfterAll
    static void done()
    {
        orb.destroy();
    }

    static Object copy(Object o)
    {
        // Each call copies with a new IdentityHashMap and uses the object's own class as the
        // declared type.
        return FastPathForCollocated.deepCopy(o, LOADER, orb, new IdentityHashMap(), o.getClass(), true);
    }

    enum E { A, B { } }
    static class Base implements Serializable { int a; transient int t; }
    static class Hooked extends Base
    {
        Object graph;
        int extra;
        private void writeObject(ObjectOutputStream o) throws IOException
        {
            // Writes the default fields, then a * 2, then graph again; a = 3 arrives in extra as
            // 6, and the transient t is not written, so it comes back as 0.
            o.defaultWriteObject();
            o.writeInt(a * 2);
            o.writeObject(graph);
        }
        private void readObject(ObjectInputStream i) throws Exception
        {
            i.defaultReadObject();
            extra = i.readInt();
            // defaultReadObject has already read graph, so the second read gives back the same
            // object and logs "read true".
            log.add("read " + (i.readObject() == graph));
            // Validations run after the whole graph is read, higher priority first, so "v5" is
            // logged before "v1".
            i.registerValidation(() -> log.add("v1"), 1);
        }
    }
    static class Top extends Hooked
    {
        /**
         * Declares the persistent fields v and ghost; ghost is not a real field and exists only in
         * the stream.
         */
        private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("v", long.class), new ObjectStreamField("ghost", String.class) };
        long v;
        private void writeObject(ObjectOutputStream o) throws IOException
        {
            ObjectOutputStream.PutField f = o.putFields();
            // Writes v + 1, so each pass raises v by one: 10 becomes 11 after one copy and 12
            // after two.
            f.put("v", v + 1);
            f.put("ghost", "boo");
            o.writeFields();
        }
        private void readObject(ObjectInputStream i) throws Exception
        {
            ObjectInputStream.GetField f = i.readFields();
            v = f.get("v", 0L);
            log.add((String)f.get("ghost", null));
            i.registerValidation(() -> log.add("v5"), 5);
        }
    }
    public static class Ext implements Externalizable
    {
        int x;
        Object o;
        public Ext() { }
        public void writeExternal(ObjectOutput out) throws IOException { out.writeInt(x); out.writeObject(o); }
        /**
         * Multiplies x by 10 on every read, so 4 becomes 40 and then 400.
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { x = in.readInt() * 10; o = in.readObject(); }
    }
    static class Repl implements Serializable
    {
        int k;
        /**
         * On write this is replaced by a Back, whose readResolve returns a Repl with k negated;
         * one pass turns 5 into -5, and two passes give 5 again.
         */
        Object writeReplace() { return new Back(k); }
    }
    static class Back implements Serializable
    {
        int k;
        Back(int k) { this.k = k; }
        Object readResolve() { Repl r = new Repl(); r.k = -k; return r; }
    }
    static class Half implements Serializable
    {
        Base box = new Base();
        /**
         * The replacement is the box itself, so copying a Half gives a Base; with a null box this
         * throws NullPointerException.
         */
        Object writeReplace() { return Objects.requireNonNull(box); }
    }
    static class NotSer { }
    static class Gone implements Serializable { }
    static class Versioned implements Serializable
    {
        private static final long serialVersionUID = 0x4142434445464748L;
        String s = "x";
    }

    static class Echo extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids() { return new String[] { "IDL:test/Echo:1.0" }; }
        public OutputStream _invoke(String op, InputStream in, ResponseHandler h)
        {
            OutputStream out = h.createReply();
            ((org.omg.CORBA_2_3.portable.OutputStream)out).write_value(((org.omg.CORBA_2_3.portable.InputStream)in).read_value());
            // The reply carries back the value read from the request, so a value sent here is
            // marshalled twice.
            return out;
        }
    }

    // The top of a graph holding arr, which ends with more.
    static Top graph(Object... more)
    {
        // t = 9 is transient and must come back as 0; a = 3 and v = 10 feed the hook arithmetic.
        Top top = new Top();
        top.a = 3;
        top.t = 9;
        top.v = 10;
        HashMap map = new HashMap();
        for (int i = 0; i < 20; i++)
            map.put(i, "v" + i);
        // The reverse-order comparators must survive the copy for toString to read "{b=2, a=[2,
        // 1]}".
        TreeMap tree = new TreeMap(Comparator.reverseOrder());
        TreeSet set = new TreeSet(Comparator.reverseOrder());
        set.addAll(List.of(1, 2));
        tree.put("a", set);
        tree.put("b", 2);
        Ext ext = new Ext();
        ext.x = 4;
        Repl repl = new Repl();
        repl.k = 5;
        // arr holds top itself and a list that holds top, so the copy must keep both cycles.
        List arr = new ArrayList(List.of(top, map, tree, new ArrayList(List.of("s", top)), new int[] { 1, 2 }, ext, repl, E.B, String.class));
        arr.addAll(List.of(more));
        // top.graph and ext.o are the same array, and the copy must share it too.
        top.graph = ext.o = arr.toArray();
        return top;
    }

    // c was copied from top, rounds times serialized by the hooks.
    static Object[] check(Top c, Top top, int rounds)
    {
        // rounds is the number of times the hooks ran, which sets the expected v, x, k and log.
        Object[] ca = (Object[])c.graph, arr = (Object[])top.graph;
        assertSame(c, ca[0]);
        assertEquals(List.of(3, 0, 6, 10L + rounds), List.of(c.a, c.t, c.extra, c.v));
        assertEquals("v13", ((Map)ca[1]).get(13));
        assertEquals("{b=2, a=[2, 1]}", ca[2].toString());
        assertSame(c, ((List)ca[3]).get(1));
        assertArrayEquals(new int[] { 1, 2 }, (int[])ca[4]);
        // The int array is copied, not shared.
        assertNotSame(arr[4], ca[4]);
        assertEquals(4 * (int)Math.pow(10, rounds), ((Ext)ca[5]).x);
        assertSame(ca, ((Ext)ca[5]).o);
        assertEquals(rounds == 1 ? -5 : 5, ((Repl)ca[6]).k);
        assertSame(E.B, ca[7]);
        assertSame(String.class, ca[8]);
        // Each pass logs the same four entries in hook order.
        assertEquals("read true,boo,v5,v1,".repeat(rounds), String.join(",", log) + ",");
        log.clear();
        return ca;
    }

    @Test
    void graphKeepsShapeAndRunsHooks()
    {
        java.rmi.Remote remote = new java.rmi.Remote() { };
        Echo servant = new Echo();
        Top top = graph(BigInteger.TEN, remote, servant);
        // BigInteger, a Remote and an ObjectImpl servant are expected to come through as the same
        // instances.
        Object[] ca = check((Top)copy(top), top, 1);
        assertSame(BigInteger.TEN, ca[9]);
        assertSame(remote, ca[10]);
        assertSame(servant, ca[11]);
    }

    @Test
    void javaValueInCallAndAny() throws Exception
    {
        ObjectImpl stub = (ObjectImpl)orb.string_to_object(orb.object_to_string(new Echo()));
        // The graph is sent to Echo, which sends it back, so it goes through the hooks twice.
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)stub._request("echo", true);
        Top top = graph();
        out.write_value(top);
        InputStream in = stub._invoke(out);
        check((Top)((org.omg.CORBA_2_3.portable.InputStream)in).read_value(), top, 2);
        stub._releaseReply(in);
        Any any = orb.create_any();
        // Inserting into an Any and reading it back from a stream is one pass.
        any.insert_Value(top);
        out = (org.omg.CORBA_2_3.portable.OutputStream)orb.create_output_stream();
        out.write_any(any);
        check((Top)out.create_input_stream().read_any().extract_Value(), top, 1);
    }

    // An instance of c defined anew from its class file with from replaced by to.
    static Object patched(Class c, String from, String to) throws Exception
    {
        // ISO-8859-1 maps each byte to one char and back, so only the replaced text changes; from
        // and to must have the same length so the class file's length fields stay correct.
        byte[] b = new String(LOADER.getResourceAsStream(c.getName().replace('.', '/') + ".class").readAllBytes(), ISO_8859_1)
            .replace(from, to).getBytes(ISO_8859_1);
        java.lang.reflect.Constructor k = new ClassLoader(LOADER)
        {
            // A null name lets defineClass take the name from the bytes, in a child loader of
            // LOADER.
            Class k = defineClass(null, b, 0, b.length);
        }.k.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    @Test
    void rules() throws Exception
    {
        // NotSer does not implement Serializable.
        MARSHAL m = assertThrows(MARSHAL.class, () -> copy(new NotSer()));
        assertTrue(m.getMessage().contains("not Serializable"), m.getMessage());
        Half half = new Half();
        half.box.a = 8;
        Base b = (Base)copy(half);
        assertNotSame(half.box, b);
        assertEquals(8, b.a);
        half.box = null;
        // With box null, writeReplace throws, and the test expects a Half back.
        assertTrue(copy(half) instanceof Half);
        // The patched class is named Gonf, which LOADER does not have, so the copy fails and names
        // it.
        Object gone = patched(Gone.class, "Gone", "Gonf");
        m = assertThrows(MARSHAL.class, () -> copy(gone));
        assertTrue(m.getMessage().contains("Gonf"), m.getMessage());
        // Text other than the class name is replaced; the cast shows the copy comes back as
        // LOADER's own Versioned, with its field intact.
        Object old = patched(Versioned.class, "ABCDEFGH", "ABCDEFGX");
        assertEquals("x", ((Versioned)copy(old)).s);
    }
}
