package com.ibm.rmi.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.util.*;

import org.junit.jupiter.api.*;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;

@Timeout(20)
class DeepCopyTest
{
    static ORB orb;
    static final List<String> log = new ArrayList<>();
    static final ClassLoader LOADER = DeepCopyTest.class.getClassLoader();

    @BeforeAll
    static void init()
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        orb = ORB.init(new String[0], p);
    }

    @AfterAll
    static void done()
    {
        orb.destroy();
    }

    static Object copy(Object o)
    {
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
            o.defaultWriteObject();
            o.writeInt(a * 2);
            o.writeObject(graph);
        }
        private void readObject(ObjectInputStream i) throws Exception
        {
            i.defaultReadObject();
            extra = i.readInt();
            log.add("read " + (i.readObject() == graph));
            i.registerValidation(() -> log.add("v1"), 1);
        }
    }
    static class Top extends Hooked
    {
        private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("v", long.class), new ObjectStreamField("ghost", String.class) };
        long v;
        private void writeObject(ObjectOutputStream o) throws IOException
        {
            ObjectOutputStream.PutField f = o.putFields();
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
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { x = in.readInt() * 10; o = in.readObject(); }
    }
    static class Repl implements Serializable
    {
        int k;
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
        Object writeReplace() { return box; }
    }
    static class NotSer { }
    static class Gone implements Serializable { }
    static class Versioned implements Serializable
    {
        private static final long serialVersionUID = 0x4142434445464748L;
        String s = "x";
    }

    @Test
    void graphKeepsShapeAndRunsHooks()
    {
        Top top = new Top();
        top.a = 3;
        top.t = 9;
        top.v = 10;
        HashMap map = new HashMap();
        for (int i = 0; i < 20; i++)
            map.put(i, "v" + i);
        TreeMap tree = new TreeMap(Comparator.reverseOrder());
        tree.put("a", 1);
        tree.put("b", 2);
        Ext ext = new Ext();
        ext.x = 4;
        Repl repl = new Repl();
        repl.k = 5;
        java.rmi.Remote remote = new java.rmi.Remote() { };
        Object[] arr = { top, map, tree, new ArrayList(List.of("s", top)), new int[] { 1, 2 }, ext, repl, E.B, String.class, BigInteger.TEN, remote };
        ext.o = arr;
        top.graph = arr;
        Top c = (Top)copy(top);
        Object[] ca = (Object[])c.graph;
        assertNotSame(arr, ca);
        assertSame(c, ca[0]);
        assertEquals(List.of(3, 0, 6, 11L), List.of(c.a, c.t, c.extra, c.v));
        assertEquals("v13", ((Map)ca[1]).get(13));
        assertEquals("[b, a]", ((TreeMap)ca[2]).keySet().toString());
        assertSame(c, ((List)ca[3]).get(1));
        assertArrayEquals(new int[] { 1, 2 }, (int[])ca[4]);
        assertNotSame(arr[4], ca[4]);
        assertEquals(40, ((Ext)ca[5]).x);
        assertSame(ca, ((Ext)ca[5]).o);
        assertEquals(-5, ((Repl)ca[6]).k);
        assertSame(E.B, ca[7]);
        assertSame(String.class, ca[8]);
        assertSame(arr[9], ca[9]);
        assertSame(remote, ca[10]);
        assertEquals(List.of("read true", "boo", "v5", "v1"), log);
    }

    // An instance of c defined anew from its class file with from replaced by to.
    static Object patched(Class c, String from, String to) throws Exception
    {
        byte[] b = new String(LOADER.getResourceAsStream(c.getName().replace('.', '/') + ".class").readAllBytes(), ISO_8859_1)
            .replace(from, to).getBytes(ISO_8859_1);
        java.lang.reflect.Constructor k = new ClassLoader(LOADER)
        {
            Class k = defineClass(null, b, 0, b.length);
        }.k.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    @Test
    void rules() throws Exception
    {
        MARSHAL m = assertThrows(MARSHAL.class, () -> copy(new NotSer()));
        assertTrue(m.getMessage().contains("not Serializable"), m.getMessage());
        Half half = new Half();
        half.box.a = 8;
        Base b = (Base)copy(half);
        assertNotSame(half.box, b);
        assertEquals(8, b.a);
        Object gone = patched(Gone.class, "Gone", "Gonf");
        m = assertThrows(MARSHAL.class, () -> copy(gone));
        assertTrue(m.getMessage().contains("Gonf"), m.getMessage());
        Object old = patched(Versioned.class, "ABCDEFGH", "ABCDEFGX");
        assertEquals("x", ((Versioned)copy(old)).s);
    }
}
