/*
 * Stores a Kerberos flag set as one int, with flag 0 in the sign bit, and converts it to and from
 * a four-byte DER bit string.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KerberosFlags ::= BIT STRING (RFC 4120 5.2.8), kept as the 32-bit number
 * whose highest bit is flag 0.
 */
public class KerberosFlags {
    private int bits;

    public KerberosFlags(int bits) {
        this.bits = bits;
    }

    public KerberosFlags(DerValue encoding) throws IOException {
        byte[] b = encoding.getBitString();
        for (int i = 0; i < 4; i++) {
            // Takes the first four bytes and pads a shorter string with zeros: a one-byte string
            // 0x40 gives 0x40000000, which has flag 1 set.
            bits = (bits << 8) | (i < b.length ? b[i] & 0xFF : 0);
        }
    }

    public boolean get(int flag) {
        // Flag n tests bit 31 minus n; for flag 9 the mask is 0x00400000.
        return (bits & (0x80000000 >>> flag)) != 0;
    }

    public void set(int flag, boolean value) {
        bits = value ? bits | (0x80000000 >>> flag) : bits & ~(0x80000000 >>> flag);
    }

    public int toInt() {
        return bits;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putBitString(
                new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits}).toByteArray();
    }
}
