package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * APOptions ::= KerberosFlags (RFC 4120 5.5.1), kept as the 32-bit number
 * whose highest bit is flag 0.
 */
public class APOptions {
    public static final int USE_SESSION_KEY = 1;
    public static final int MUTUAL_REQUIRED = 2;

    private int bits;

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws IOException {
        byte[] b = encoding.getBitString();
        for (int i = 0; i < 4; i++) {
            bits = (bits << 8) | (i < b.length ? b[i] & 0xFF : 0);
        }
    }

    public void set(int flag, boolean value) {
        bits = value ? bits | (0x80000000 >>> flag) : bits & ~(0x80000000 >>> flag);
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits});
        return out.toByteArray();
    }
}
