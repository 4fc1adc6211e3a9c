/*
 * Holds one IIOP profile of an object reference and converts it to and from its CDR encapsulation.
 * write emits the profile tag followed by the length-prefixed encapsulation. read parses only the
 * encapsulation bytes, so the caller has already taken the tag and length. The code sets are kept
 * in their own field and written as the first tagged component. On read, a TAG_CODE_SETS component
 * goes back into that field, and every other component is kept in arrival order.
 */
package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TaggedComponent;

import com.ibm.rmi.iiop.CodeSetMapping;

/**
 * The TAG_INTERNET_IOP profile: host, port, IIOP version, object key and tagged components
 * (the code sets among them).
 */
public class Profile
{
    public static final int TAG_INTERNET_IOP = 0, TAG_CODE_SETS = 1;

    private final String host;
    private final int port;
    private final byte major;
    private final byte minor;
    private final ObjectKey objectKey;
    /**
     * Not final because read sets it after construction when a TAG_CODE_SETS component turns up.
     */
    private CodeSetComponentInfo codeSets;
    /**
     * Holds org.omg.IOP.TaggedComponent entries; getComponents returns this same mutable list, so
     * callers can add components in place.
     */
    private final List components = new ArrayList();

    public Profile(String host, int port, byte major, byte minor, byte[] objectKey, CodeSetComponentInfo codeSets)
    {
        this.host = host;
        this.port = port;
        this.major = major;
        this.minor = minor;
        this.objectKey = new ObjectKey(objectKey);
        this.codeSets = codeSets;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public byte getMinor()
    {
        return minor;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return codeSets;
    }

    /**
     * Tagged components other than the code sets (org.omg.IOP.TaggedComponent).
     */
    public List getComponents()
    {
        return components;
    }

    /**
     * The same address, version and components with another object key.
     */
    public Profile withObjectKey(byte[] key)
    {
        // The copy gets its own list holding the same TaggedComponent objects, so adding to one
        // profile's list leaves the other's unchanged.
        Profile p = new Profile(host, port, major, minor, key, codeSets);
        p.components.addAll(components);
        return p;
    }

    /** Writes the tag and the profile encapsulation (IIOP 1.0 profiles have no components). */
    public void write(OutputStream out)
    {
        CDROutputStream e = new CDROutputStream(null);
        e.putEndian();
        e.write_octet(major);
        e.write_octet(minor);
        e.write_string(host);
        // The cast keeps the low 16 bits; read masks them with 0xffff. For example, port 40000
        // goes out as short -25536 and reads back as 40000.
        e.write_ushort((short) port);
        writeOctets(e, objectKey.getBytes());
        // Components exist only from IIOP 1.1 on; for minor 0 the count and every component,
        // including the code sets, are left out.
        if (minor > 0)
        {
            // The count includes the code-sets entry when there is one, and that entry is written
            // before the other components.
            e.write_ulong(components.size() + (codeSets == null ? 0 : 1));
            if (codeSets != null)
            {
                e.write_ulong(TAG_CODE_SETS);
                // The cast requires codeSets to be the implementation from the rmi package, which
                // supplies the encoded component bytes.
                writeOctets(e, ((com.ibm.rmi.CodeSetComponentInfo) codeSets).getComponentData());
            }
            for (Object o : components)
            {
                e.write_ulong(((TaggedComponent) o).tag);
                writeOctets(e, ((TaggedComponent) o).component_data);
            }
        }
        // The outer stream gets the tag, then the encapsulation as a length-prefixed octet
        // sequence.
        out.write_ulong(TAG_INTERNET_IOP);
        writeOctets(out, e.toByteArray());
    }

    /** Reads the profile from its encapsulation (the profile_data of a TAG_INTERNET_IOP profile). */
    public static Profile read(byte[] data)
    {
        CDRInputStream in = new CDRInputStream(null, data, data.length, false, CodeSetMapping.ISO_8859_1, CodeSetMapping.UCS_2);
        // Consumes the byte-order flag that write places first with putEndian.
        in.consumeEndian();
        byte major = in.read_octet(), minor = in.read_octet();
        String host = in.read_string();
        // Java evaluates arguments left to right, so the port is read before the object key,
        // matching the order used by write.
        Profile p = new Profile(host, in.read_ushort() & 0xffff, major, minor, readOctets(in), null);
        // For minor 0 no component count is read, so the profile ends up with no components and
        // null code sets.
        for (int i = 0, n = minor > 0 ? in.read_ulong() : 0; i < n; i++)
        {
            int tag = in.read_ulong();
            byte[] b = readOctets(in);
            if (tag == TAG_CODE_SETS)
                p.codeSets = com.ibm.rmi.CodeSetComponentInfo.read(b);
            else
                p.components.add(new TaggedComponent(tag, b));
        }
        return p;
    }

    static void writeOctets(OutputStream out, byte[] b)
    {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /**
     * Reads a ulong length, then that many octets; write uses the same layout through writeOctets.
     */
    public static byte[] readOctets(InputStream in)
    {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }
}
