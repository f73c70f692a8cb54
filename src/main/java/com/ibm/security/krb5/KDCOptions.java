package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.util.BitSet;

/**
 * KDCOptions ::= KerberosFlags, a 32-bit BIT STRING (RFC 4120 5.4.1).
 */
public class KDCOptions {
    public static final int FORWARDABLE = 1;
    public static final int FORWARDED = 2;
    public static final int PROXIABLE = 3;
    public static final int PROXY = 4;
    public static final int ALLOW_POSTDATE = 5;
    public static final int POSTDATED = 6;
    public static final int RENEWABLE = 8;

    private final BitSet bits = new BitSet(32);

    public boolean get(int bit) {
        return bits.get(bit);
    }

    public void set(int bit, boolean value) {
        bits.set(bit, value);
    }

    public byte[] asn1Encode() {
        byte[] b = new byte[4];
        for (int i = 0; i < 32; i++) {
            if (bits.get(i)) {
                b[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        DerOutputStream out = new DerOutputStream();
        out.putBitString(b);
        return out.toByteArray();
    }
}
