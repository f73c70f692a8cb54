/*
 * Reads DER values from a byte array with one moving position. getDerValue builds a DerValue whose
 * stream constructor calls readByte, readLength and readBytes here, in that order, and the typed
 * getters read one value and check its tag. The contents of a constructed value are read through a
 * new stream over the value's copied bytes, so nested reads do not move this stream's position.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads DER encoded values (X.690) one after another from bytes.
 */
public class DerInputStream {
    /**
     * The caller's array, kept without a copy.
     */
    private final byte[] buf;
    private int pos;
    private final int end;

    public DerInputStream(byte[] data) {
        this.buf = data;
        this.end = data.length;
    }

    public int available() {
        return end - pos;
    }

    /**
     * Single-byte reads end with an IOException, not an index error, at the end of data.
     */
    int readByte() throws IOException {
        if (pos >= end) {
            throw new IOException("DER: unexpected end of data");
        }
        return buf[pos++] & 0xFF;
    }

    /**
     * In the short form, a byte below 0x80 is the length itself; otherwise its low 7 bits count 1
     * to 4 length bytes that follow, so 82 01 2C gives 300. A count of 0 (the indefinite form
     * 0x80) or above 4 is refused.
     */
    int readLength() throws IOException {
        int first = readByte();
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 4) {
            throw new IOException("DER: unsupported length form");
        }
        int len = 0;
        for (int i = 0; i < count; i++) {
            len = (len << 8) | readByte();
        }
        // Four length bytes with the top bit set overflow int into a negative value.
        if (len < 0) {
            throw new IOException("DER: bad length");
        }
        return len;
    }

    byte[] readBytes(int len) throws IOException {
        // Refuses a length greater than what remains; the contents are copied, so values do not
        // share buf.
        if (len > available()) {
            throw new IOException("DER: length " + len + " past the end of data");
        }
        byte[] out = Arrays.copyOfRange(buf, pos, pos + len);
        pos += len;
        return out;
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(this);
    }

    /** Reads a SEQUENCE and gives its elements. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.tag != DerValue.tag_Sequence) {
            throw new IOException("DER: sequence expected");
        }
        DerInputStream in = seq.getData();
        ArrayList<DerValue> list = new ArrayList<>(startLen);
        while (in.available() > 0) {
            list.add(in.getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        DerValue v = getDerValue();
        if (v.tag != DerValue.tag_Enumerated) {
            throw new IOException("DER: enumerated expected");
        }
        return v.getBigInteger();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }
}
