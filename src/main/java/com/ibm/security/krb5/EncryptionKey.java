/*
 * Holds key bytes with their encryption type and an optional version. Keys can be built from DER
 * or from a password and salt, and a key of a wanted type can be picked from a list. The
 * constructor and clone keep a private copy of the bytes, but getBytes hands out that copy itself,
 * so destroy affects every holder of it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key: its bytes, encryption type and version (RFC 4120
 * EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING }).
 */
public class EncryptionKey implements Cloneable {
    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = encoding.getExplicitFields(2);
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        keyType = f[0].getInteger();
        keyValue = f[1].getOctetString();
        // The DER form carries no key version, so a decoded key has none.
        kvno = null;
    }

    /** The key of the encryption type for a password and salt (s2kparams may be null). */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] s2kparams)
            throws KrbException {
        byte[] key;
        // Etypes 17 and 18 are derived through Decryptor with the string-to-key parameters. Etype
        // 16 is derived through Des3EType and ignores those parameters. Any other etype fails with
        // KDC_ERR_ETYPE_NOSUPP.
        switch (etype) {
        case 17:
        case 18:
            key = Decryptor.stringToKey(password, salt, s2kparams, etype);
            break;
        case 16:
            key = Des3EType.stringToKey(new String(password), salt);
            break;
        default:
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        EncryptionKey result = new EncryptionKey(key, etype, null);
        // The constructor has already copied the bytes, so zeroing the derived array leaves the
        // new key intact.
        Arrays.fill(key, (byte) 0);
        return result;
    }

    /** The first of the keys with the encryption type, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // A linear scan, so the order of keys sets the preference; an empty array gives null.
        for (EncryptionKey key : keys) {
            if (key.keyType == etype) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(keyType))
                .putExplicit(1, new DerOutputStream().putOctetString(keyValue)).toSequence();
    }

    /** Zeroes the key bytes. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }

    @Override
    public Object clone() {
        // The constructor copies keyValue, so destroying the clone leaves this key's bytes
        // untouched.
        return new EncryptionKey(keyValue, keyType, kvno);
    }
}
