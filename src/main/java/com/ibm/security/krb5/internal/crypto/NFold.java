package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961: the input repeated to the least common
 * multiple of both lengths, each copy rotated 13 bits further right, and the
 * n-byte pieces added in ones' complement.
 */
public final class NFold {
    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /** The input folded to nbytes bytes; all zero for an empty input. */
    public byte[] fold(int nbytes) {
        int len = input.length;
        int[] sum = new int[nbytes];
        if (len == 0) {
            return new byte[nbytes];
        }
        int lcm = nbytes / gcd(nbytes, len) * len;
        int bits = len * 8;
        for (int pos = 0; pos < lcm; pos++) {
            int shift = 13 * (pos / len) % bits;
            int b = 0;
            for (int t = 0; t < 8; t++) {
                int bit = Math.floorMod((pos % len) * 8 + t - shift, bits);
                b = b << 1 | (input[bit >> 3] >> (7 - (bit & 7))) & 1;
            }
            sum[pos % nbytes] += b;
        }
        int carry = 0;
        do {
            for (int i = nbytes - 1; i >= 0; i--) {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xFF;
            }
        } while (carry != 0);
        byte[] out = new byte[nbytes];
        for (int i = 0; i < nbytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
