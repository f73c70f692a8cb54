package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4-HMAC helpers (RFC 4757): the RC4 cipher, HMAC under a given Mac, the
 * signing key constant and key usages as little-endian bytes.
 */
public final class CryptoHelper {
    public static final byte[] SIGN_KEY_CONSTANT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoHelper() {
    }

    public static byte[] usageBytes(int usage) {
        return new byte[] { (byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24) };
    }

    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    public static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        return crypt(key, data, 0, data.length, encrypt);
    }

    /** RC4 of the bytes under the key (encrypting and decrypting are the same stream). */
    public static byte[] crypt(byte[] key, byte[] data, int offset, int len, boolean encrypt)
            throws GeneralSecurityException {
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, offset, len);
    }
}
