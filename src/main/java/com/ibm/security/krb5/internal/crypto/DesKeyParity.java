package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the DES odd parity bits of a key.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Gives each of the 8 bytes at offset odd parity through its low bit. */
    public static void adjust(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xFE;
            key[i] = (byte) (high | (Integer.bitCount(high) + 1) % 2);
        }
    }
}
