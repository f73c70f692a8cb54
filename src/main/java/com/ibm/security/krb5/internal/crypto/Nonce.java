package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for Kerberos requests.
 */
public final class Nonce {
    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /** A random non-negative int. */
    public static int value() {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
