/*
 * Models an object reference as a type id plus at most one profile, and moves it through CDR
 * streams and the stringified IOR:hex form. stringify builds an encapsulation with write, and
 * parse decodes the hex and calls read, which keeps only the first internet profile it finds. The
 * shared NULL instance stands for a reference with an empty id and no profile.
 */
package com.ibm.rmi;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.CodeSetMapping;

/**
 * An object reference: type id and tagged profiles.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    /**
     * isNull is true for NULL and for any IOR built without a profile.
     */
    public static final IOR NULL = new IOR("", null);

    private final String typeId;
    private final com.ibm.CORBA.iiop.Profile profile;

    public IOR(String typeId, com.ibm.CORBA.iiop.Profile profile)
    {
        this.typeId = typeId;
        this.profile = profile;
    }

    public com.ibm.CORBA.iiop.Profile getProfile()
    {
        return profile;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public boolean isNull()
    {
        return profile == null;
    }

    public void write(OutputStream out)
    {
        out.write_string(typeId);
        // The profile count is 0 or 1 because only one profile is held.
        out.write_ulong(profile == null ? 0 : 1);
        if (profile != null)
            profile.write(out);
    }

    /** Reads an IOR, keeping its first TAG_INTERNET_IOP profile. */
    public static IOR read(InputStream in)
    {
        String id = in.read_string();
        Profile p = null;
        for (int i = 0, n = in.read_ulong(); i < n; i++)
        {
            int tag = in.read_ulong();
            // The octets of every profile are read, including unused ones, so the stream stays
            // positioned at the next profile.
            byte[] b = Profile.readOctets(in);
            if (tag == Profile.TAG_INTERNET_IOP && p == null)
                p = Profile.read(b);
        }
        // An IOR with a type id but no IIOP profile becomes a new object whose isNull is true.
        return p == null && id.length() == 0 ? NULL : new IOR(id, p);
    }

    public String stringify()
    {
        CDROutputStream out = new CDROutputStream(null);
        out.putEndian();
        write(out);
        // The hex text is lowercase; parse accepts either case.
        return "IOR:" + java.util.HexFormat.of().formatHex(out.toByteArray());
    }

    public String stringify(com.ibm.rmi.corba.ORB orb)
    {
        return stringify();
    }

    public static IOR parse(com.ibm.rmi.corba.ORB orb, String ior)
    {
        try
        {
            // The prefix is matched ignoring case.
            if (!ior.regionMatches(true, 0, "IOR:", 0, 4))
                throw new IllegalArgumentException(ior);
            byte[] b = java.util.HexFormat.of().parseHex(ior, 4, ior.length());
            CDRInputStream in = new CDRInputStream(orb, b, b.length, false, CodeSetMapping.ISO_8859_1, CodeSetMapping.UCS_2);
            in.consumeEndian();
            return read(in);
        }
        catch (RuntimeException e)
        {
            // A bad prefix, invalid or odd-length hex, and truncated data all surface as
            // BAD_PARAM, because CORBA system exceptions are RuntimeExceptions too.
            throw new org.omg.CORBA.BAD_PARAM("Bad stringified IOR: " + e, 0x4f4d0009, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
}
