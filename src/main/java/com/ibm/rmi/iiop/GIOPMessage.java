package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * A GIOP 1.0-1.2 message: reads the header of a received one and writes the headers of those sent.
 * Alignment counts from the start of the message, as in the CDR body that follows.
 */
public class GIOPMessage
{
    public static final int REQUEST = 0, REPLY = 1, CANCEL = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4,
            CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6;

    public final byte[] buf;
    public final byte minor;
    public final int type;
    public final boolean little;
    public int requestId, status, bodyOffset;
    public boolean responseExpected = true;
    public byte[] key;
    public String operation;
    /** Service context data by id. */
    public final Map contexts = new HashMap();
    private final ByteBuffer in;

    /**
     * Reads the header of a whole message, the 12 GIOP bytes included.
     */
    public GIOPMessage(byte[] buf)
    {
        this.buf = buf;
        minor = buf[5];
        type = buf[7];
        little = (buf[6] & 1) != 0;
        in = ByteBuffer.wrap(buf).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        in.position(12);
        switch (type)
        {
            case REQUEST:
                if (minor < 2)
                {
                    contexts();
                    requestId = ulong();
                    responseExpected = in.get() != 0;
                    // GIOP 1.1's three reserved octets are the padding before the key length
                    key = octets();
                    operation = string();
                    octets();
                }
                else
                {
                    requestId = ulong();
                    responseExpected = (in.get() & 1) != 0;
                    in.position(in.position() + 3);
                    key = target();
                    operation = string();
                    contexts();
                }
                break;
            case REPLY:
                if (minor < 2)
                    contexts();
                // fall through
            case LOCATE_REPLY:
                requestId = ulong();
                status = ulong();
                if (type == REPLY && minor == 2)
                    contexts();
                break;
            case LOCATE_REQUEST:
                requestId = ulong();
                key = minor < 2 ? octets() : target();
        }
        if (minor == 2 && in.position() < buf.length)
            in.position(Math.min(buf.length, (in.position() + 7) & -8));
        bodyOffset = in.position();
    }

    private int ulong()
    {
        in.position((in.position() + 3) & -4);
        return in.getInt();
    }

    private byte[] octets()
    {
        byte[] b = new byte[ulong()];
        in.get(b);
        return b;
    }

    private String string()
    {
        byte[] b = octets();
        return new String(b, 0, Math.max(0, b.length - 1), StandardCharsets.ISO_8859_1);
    }

    private byte[] target()
    {
        in.position((in.position() + 1) & -2);
        if (in.getShort() != 0)
            throw new org.omg.CORBA.MARSHAL("only KeyAddr is supported", 1229127205, CompletionStatus.COMPLETED_NO);
        return octets();
    }

    private void contexts()
    {
        for (int n = ulong(); n > 0; n--)
            contexts.put(ulong(), octets());
    }

    /**
     * The body of this message as a CDR stream in the given code sets.
     */
    public com.ibm.CORBA.iiop.CDRInputStream body(ORB orb, int charCodeSet, int wcharCodeSet)
    {
        com.ibm.CORBA.iiop.CDRInputStream s = orb.newInputStream(buf, buf.length, little, charCodeSet, wcharCodeSet);
        s.setGIOPMinor(minor);
        s.read_octet_array(new byte[bodyOffset], 0, bodyOffset);
        return s;
    }

    /**
     * The repository id a user exception body starts with.
     */
    public String exceptionId()
    {
        in.position(bodyOffset);
        return string();
    }

    /**
     * The system exception of a SYSTEM_EXCEPTION reply body; UNKNOWN for a class not found here.
     */
    public SystemException systemException()
    {
        String id = exceptionId();
        int minorCode = ulong();
        CompletionStatus cs = CompletionStatus.from_int(ulong());
        try
        {
            return Class.forName(CDRReader.className(id), false, GIOPMessage.class.getClassLoader()).asSubclass(SystemException.class)
                    .getConstructor(String.class, int.class, CompletionStatus.class)
                    .newInstance("Server-side Exception", minorCode, cs);
        }
        catch (Exception ex)
        {
            return new org.omg.CORBA.UNKNOWN(id, minorCode, cs);
        }
    }

    public static String repositoryId(SystemException ex)
    {
        String name = ex.getClass().getName();
        return "IDL:" + (name.startsWith("org.omg.") ? "omg.org/" + name.substring(8).replace('.', '/') : name.replace('.', '/')) + ":1.0";
    }

    /**
     * Writes the message size into a whole message.
     */
    public static byte[] setSize(byte[] m)
    {
        ByteBuffer.wrap(m).putInt(8, m.length - 12);
        return m;
    }

    /**
     * The header and fixed part of a Request; for 1.2 padded to the 8-aligned body.
     */
    public static byte[] request(byte minor, int id, boolean response, byte[] key, String op, List ctx)
    {
        Writer w = new Writer(minor, REQUEST);
        if (minor < 2)
        {
            w.contexts(ctx);
            w.ulong(id);
            w.write(response ? 1 : 0);
            w.octets(key);
            w.string(op);
            w.ulong(0);
        }
        else
        {
            w.ulong(id);
            w.write(response ? 3 : 0);
            w.write(new byte[5], 0, 5);
            w.octets(key);
            w.string(op);
            w.contexts(ctx);
            w.pad(8);
        }
        return w.toByteArray();
    }

    /**
     * A whole LocateRequest for the object key.
     */
    public static byte[] locateRequest(byte minor, int id, byte[] key)
    {
        Writer w = new Writer(minor, LOCATE_REQUEST);
        w.ulong(id);
        w.write(new byte[2], 0, minor < 2 ? 0 : 2);
        w.octets(key);
        return w.toByteArray();
    }

    /**
     * The header and fixed part of a Reply or a LocateReply.
     */
    public static byte[] reply(byte minor, int type, int id, int status, List ctx)
    {
        Writer w = new Writer(minor, type);
        if (type == REPLY && minor < 2)
            w.contexts(ctx);
        w.ulong(id);
        w.ulong(status);
        if (type == REPLY && minor == 2)
        {
            w.contexts(ctx);
            w.pad(8);
        }
        return w.toByteArray();
    }

    /**
     * A whole message of only the GIOP header: CloseConnection or MessageError.
     */
    public static byte[] header(byte minor, int type)
    {
        return new Writer(minor, type).toByteArray();
    }

    private static class Writer extends java.io.ByteArrayOutputStream
    {
        Writer(byte minor, int type)
        {
            write(new byte[] { 'G', 'I', 'O', 'P', 1, minor, 0, (byte) type, 0, 0, 0, 0 }, 0, 12);
        }

        void pad(int n)
        {
            while (count % n != 0)
                write(0);
        }

        void ulong(int v)
        {
            pad(4);
            write(ByteBuffer.allocate(4).putInt(v).array(), 0, 4);
        }

        void octets(byte[] b)
        {
            ulong(b.length);
            write(b, 0, b.length);
        }

        void string(String s)
        {
            octets((s + '\0').getBytes(StandardCharsets.ISO_8859_1));
        }

        void contexts(List ctx)
        {
            ulong(ctx == null ? 0 : ctx.size());
            for (Object o : ctx == null ? List.of() : ctx)
            {
                ulong(((com.ibm.CORBA.iiop.ServiceContext) o).getId());
                octets(((com.ibm.CORBA.iiop.ServiceContext) o).getData());
            }
        }

        public byte[] toByteArray()
        {
            return setSize(super.toByteArray());
        }
    }
}
