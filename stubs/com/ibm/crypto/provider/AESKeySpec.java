/*
 * Stand-in for the AES key specification of the maker's JCE provider, which
 * can't be had here: it only holds the key bytes that Krb5Token hands to a
 * SecretKeyFactory.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {
    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
