/*
 * Holds the tag byte and contents of one DER value and converts the contents to Java values after
 * checking the tag. Values come either from a DerInputStream, which supplies tag, length and
 * contents in that order, or from a tag and bytes given directly. toByteArray writes them back
 * through DerOutputStream. getExplicitFields maps the explicitly tagged [n] fields of a SEQUENCE
 * into an array indexed by n, the form that DerOutputStream.putExplicit writes.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

/**
 * One DER encoded value (X.690): its tag and its contents.
 */
public class DerValue {
    /**
     * Class bits sit in the top two bits of a tag byte; 0x20 marks a constructed value and the low
     * five bits hold the number.
     */
    public static final byte TAG_APPLICATION = (byte) 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    /**
     * Public and not final, so it can change after parsing, and toByteArray encodes whatever it
     * holds then.
     */
    public byte tag;
    private final byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        // Copied so that later changes to the caller's array do not reach this value.
        this.content = content.clone();
    }

    /** Parses one whole encoded value. */
    public DerValue(byte[] encoding) throws IOException {
        this(new DerInputStream(encoding));
    }

    DerValue(DerInputStream in) throws IOException {
        // Reads a single tag byte, then the length, then exactly that many content bytes, leaving
        // the stream just after this value.
        this.tag = (byte) in.readByte();
        this.content = in.readBytes(in.readLength());
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Compares class bits and number only, so constructed and primitive tags both match: 0x61 and
     * 0x41 for number 1.
     */
    public boolean isApplication(byte number) {
        return (tag & 0xC0) == (TAG_APPLICATION & 0xC0) && (tag & 0x1F) == number;
    }

    /** The contents as a new stream. */
    public DerInputStream getData() {
        return new DerInputStream(content);
    }

    /**
     * The values inside the explicitly tagged fields [0] to [count - 1] of
     * this SEQUENCE, by tag number; null where a field is absent.
     */
    public DerValue[] getExplicitFields(int count) throws IOException {
        expect(tag_Sequence);
        DerValue[] fields = new DerValue[count];
        DerInputStream in = getData();
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            // Each field must be context class and constructed (0xA0 to 0xBF) with a number below
            // count; 0xA2 with count 3 goes to index 2, and a repeated number overwrites the
            // earlier field.
            if ((field.tag & 0xE0) != 0xA0 || (field.tag & 0x1F) >= count) {
                throw new IOException("DER: unexpected field tag " + field.tag);
            }
            // Only the first value inside the explicit wrapper is kept.
            fields[field.tag & 0x1F] = field.getData().getDerValue();
        }
        return fields;
    }

    /** The elements of this SEQUENCE. */
    public DerValue[] getSequence() throws IOException {
        // Re-encodes and parses again so that DerInputStream.getSequence checks the tag; 2 is only
        // the initial list capacity.
        return new DerInputStream(toByteArray()).getSequence(2);
    }

    public int length() {
        return content.length;
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return content.clone();
    }

    public BigInteger getBigInteger() throws IOException {
        if (tag != tag_Integer && tag != tag_Enumerated) {
            throw new IOException("DER: tag " + tag + " is not an integer");
        }
        // The contents are read as signed two's complement; empty contents make BigInteger throw
        // NumberFormatException.
        return new BigInteger(content);
    }

    public int getInteger() throws IOException {
        // intValue keeps the low 32 bits, so larger values wrap.
        return getBigInteger().intValue();
    }

    public String getGeneralString() throws IOException {
        expect(tag_GeneralString);
        return new String(content, java.nio.charset.StandardCharsets.UTF_8);
    }

    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        return DerOutputStream.parseTime(new String(content, java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** A BIT STRING's bits, the unused-bits octet dropped. */
    public byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (content.length == 0) {
            throw new IOException("DER: empty bit string");
        }
        // The unused-bits count in the first octet is dropped, not applied.
        return Arrays.copyOfRange(content, 1, content.length);
    }

    private void expect(byte t) throws IOException {
        if (tag != t) {
            throw new IOException("DER: tag " + tag + " found, " + t + " expected");
        }
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, content);
        return out.toByteArray();
    }
}
