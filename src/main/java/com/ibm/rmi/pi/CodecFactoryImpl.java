/*
 * Hands out codecs that turn an Any into a CDR encapsulation and back, using the ORB's own CDR
 * streams. create_codec checks the requested encoding and fixes its GIOP minor version in a
 * CDRCodec, which every stream that codec opens then uses. encode and encode_value differ only in
 * whether the TypeCode is written before the value, and decode and decode_value mirror them.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/**
 * The CodecFactory initial reference: CDR encapsulation codecs for GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends LocalObject implements org.omg.IOP.CodecFactory
{
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding
    {
        // Only CDR encapsulation 1.0, 1.1 and 1.2 are accepted; a request for 1.3 or 2.0 throws
        // UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding();
        return new CDRCodec(enc.minor_version);
    }

    private class CDRCodec extends LocalObject implements Codec
    {
        private final int minor;

        CDRCodec(int minor)
        {
            this.minor = minor;
        }

        public byte[] encode(Any data)
        {
            return encode(data, true);
        }

        public byte[] encode_value(Any data)
        {
            return encode(data, false);
        }

        private byte[] encode(Any data, boolean withType)
        {
            CDROutputStream out = new CDROutputStream(orb);
            out.setGIOPMinor(minor);
            // The byte-order flag comes first, as in any encapsulation; input consumes it again
            // before reading.
            out.putEndian();
            if (withType)
                out.write_any(data);
            else
                data.write_value(out);
            return out.toByteArray();
        }

        public Any decode(byte[] data) throws FormatMismatch
        {
            try
            {
                return input(data).read_any();
            }
            catch (SystemException ex)
            {
                // Any system exception while reading, such as running out of bytes, is reported as
                // FormatMismatch.
                throw new FormatMismatch(ex.toString());
            }
        }

        /**
         * TypeMismatch when the value read with tc does not take up the whole encapsulation.
         */
        public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch
        {
            CDRInputStream in;
            Any any = orb.create_any();
            try
            {
                in = input(data);
                any.read_value(in, tc);
            }
            catch (SystemException ex)
            {
                throw new FormatMismatch(ex.toString());
            }
            // Leftover bytes mean tc described less than was encoded. For example, reading a
            // 4-byte long from data holding an 8-byte long long leaves bytes unread and throws
            // TypeMismatch.
            if (in.available() > 0)
                throw new TypeMismatch();
            return any;
        }

        private CDRInputStream input(byte[] data)
        {
            // The whole array is read, with the ORB's char and wchar encodings.
            CDRInputStream in = new CDRInputStream(orb, data, data.length, false, orb.getCharEncoding(), orb.getWCharEncoding());
            in.setGIOPMinor(minor);
            in.consumeEndian();
            return in;
        }
    }
}
