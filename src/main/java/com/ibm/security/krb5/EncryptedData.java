/*
 * Encrypts plain text under a key and key usage into an etype, an optional key version and cipher
 * text. It also decodes that structure from DER and decrypts it again with a key of the same
 * etype. asn1Encode writes field [1] only when a key version is known.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Kerberos encrypted data (RFC 4120 EncryptedData ::= SEQUENCE { etype [0]
 * Int32, kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING }), made with a
 * key and a key usage.
 */
public class EncryptedData {
    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        // No initial vector is passed on to the etype's encrypt.
        this(key, plain, null, usage);
    }

    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        eType = key.getEType();
        // The key's version may be null, in which case the encoding leaves out field [1].
        kvno = key.getKeyVersionNumber();
        cipher = EncryptionType.getInstance(eType).encrypt(plain, key.getBytes(), ivec, usage);
    }

    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = encoding.getExplicitFields(3);
        // The etype and cipher fields are required; a missing kvno just leaves it null.
        if (f[0] == null || f[2] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        eType = f[0].getInteger();
        kvno = f[1] == null ? null : f[1].getInteger();
        cipher = f[2].getOctetString();
    }

    /** The plain text; KrbApErrException 31 when the integrity check fails. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        // A key of a different etype is refused before any decryption is tried.
        if (key.getEType() != eType) {
            throw new KrbApErrException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        EncryptionType type = EncryptionType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    public byte[] asn1Encode() {
        DerOutputStream body = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            body.putExplicit(1, new DerOutputStream().putInteger(kvno));
        }
        return body.putExplicit(2, new DerOutputStream().putOctetString(cipher)).toSequence();
    }

    /** The cipher text. */
    public byte[] getBytes() {
        // Returns the stored array itself, not a copy.
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public static boolean isDesEncType(int etype) {
        // Only etypes 1, 2 and 3 count as DES here; any other value gives false.
        return etype == 1 || etype == 2 || etype == 3;
    }

    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23 || etype == 24;
    }
}
