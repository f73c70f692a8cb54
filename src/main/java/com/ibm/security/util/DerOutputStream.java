/*
 * Builds DER encodings in memory on top of ByteArrayOutputStream. Each put method ends in
 * write(tag, content), which writes the tag byte, a definite length from putLength and the
 * contents, and returns this so calls chain. Constructed values are made by filling one stream
 * with fields and wrapping its bytes into a fresh stream with toSequence, toApplication or
 * putExplicit. parseTime, which reads the same time format back, is used by DerValue.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER encoded values (X.690).
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value with the given tag and contents. */
    public DerOutputStream write(byte tag, byte[] content) {
        write(tag);
        putLength(content.length);
        write(content, 0, content.length);
        return this;
    }

    public DerOutputStream write(byte tag, DerOutputStream content) {
        return write(tag, content.toByteArray());
    }

    /** Writes an encoded value inside the explicit context tag [n]. */
    public DerOutputStream putExplicit(int n, byte[] encoded) {
        // The tag is context class 0x80 plus constructed 0x20 plus n, so [1] is 0xA1; only n from
        // 0 to 30 fits the one tag byte.
        return write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoded);
    }

    public DerOutputStream putExplicit(int n, DerOutputStream encoded) {
        return putExplicit(n, encoded.toByteArray());
    }

    /** The values written so far as the contents of one SEQUENCE. */
    public byte[] toSequence() {
        // Wraps this stream's bytes in a new stream; this stream keeps its own contents.
        return new DerOutputStream().write(DerValue.tag_Sequence, this).toByteArray();
    }

    /** The values written so far as [APPLICATION n] SEQUENCE. */
    public byte[] toApplication(int n) {
        // n = 1 gives tag 0x61 around a SEQUENCE of the fields written so far.
        return new DerOutputStream().write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) n),
                toSequence()).toByteArray();
    }

    private void putLength(int len) {
        if (len < 0x80) {
            write(len);
            return;
        }
        // In the long form, 0x80|count is followed by count length bytes, high byte first: 300
        // gives 82 01 2C, and 200 gives 81 C8.
        int count = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
        write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            // write(int) keeps the low 8 bits, so each shift selects one byte.
            write(len >>> (8 * i));
        }
    }

    public DerOutputStream putInteger(int value) {
        return putInteger(BigInteger.valueOf(value));
    }

    public DerOutputStream putInteger(BigInteger value) {
        // BigInteger.toByteArray gives minimal two's complement, so 128 gets a leading zero byte:
        // 00 80.
        return write(DerValue.tag_Integer, value.toByteArray());
    }

    public DerOutputStream putEnumerated(BigInteger value) {
        return write(DerValue.tag_Enumerated, value.toByteArray());
    }

    public DerOutputStream putOctetString(byte[] value) {
        return write(DerValue.tag_OctetString, value);
    }

    public DerOutputStream putGeneralString(String value) {
        return write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
    }

    /** A BIT STRING with no unused bits. */
    public DerOutputStream putBitString(byte[] bits) {
        // The extra leading zero octet says that no bits of the last byte are unused.
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        return write(DerValue.tag_BitString, content);
    }

    public DerOutputStream putOID(ObjectIdentifier oid) {
        return write(DerValue.tag_ObjectId, oid.encoded());
    }

    public DerOutputStream putGeneralizedTime(Date time) {
        // UTC with seconds precision, ending in Z.
        return write(DerValue.tag_GeneralizedTime, timeFormat().format(time).getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        for (DerValue v : values) {
            // Each element's whole encoding, tag and length included, becomes part of the SEQUENCE
            // contents.
            seq.writeBytes(v.toByteArray());
        }
        write(DerValue.tag_Sequence, seq);
    }

    private static SimpleDateFormat timeFormat() {
        // A new formatter on each call, so no SimpleDateFormat instance is shared between calls.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static Date parseTime(String s) throws IOException {
        try {
            // Longer text, such as fractional seconds after the 14 digits, is cut to the 14 digits
            // plus Z before parsing.
            return timeFormat().parse(s.length() > 15 ? s.substring(0, 14) + "Z" : s);
        } catch (ParseException e) {
            throw new IOException("DER: bad time " + s);
        }
    }
}
