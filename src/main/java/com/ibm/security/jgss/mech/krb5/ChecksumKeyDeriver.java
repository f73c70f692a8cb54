package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * The RC4-HMAC per-message key (RFC 4757): HMAC-MD5 of the bytes (a checksum
 * or sequence number) under HMAC-MD5(key, usage).
 */
class ChecksumKeyDeriver {
    private final EncryptionKey key;
    private final byte[] data;
    private final int usage;

    ChecksumKeyDeriver(EncryptionKey key, byte[] data, int usage) {
        this.key = key;
        this.data = data;
        this.usage = usage;
    }

    byte[] deriveKey() throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        return CryptoHelper.hmac(mac, CryptoHelper.hmac(mac, key.getBytes(), CryptoHelper.usageBytes(usage)), data);
    }
}
