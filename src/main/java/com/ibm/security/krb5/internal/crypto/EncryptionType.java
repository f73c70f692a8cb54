package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Krb5;

import java.util.Arrays;
import java.util.Locale;

/**
 * A Kerberos encryption type (RFC 3961): its sizes and its encrypt and
 * decrypt operations; also the list of the encryption types in use.
 */
public abstract class EncryptionType {

    /**
     * The encryption types whose keys can be made here, strongest first:
     * des3 (16) has a class, but its cipher names are not available.
     */
    private static final int[] BUILT_IN = { 18, 17 };

    public abstract int eType();

    /** The plain text of the last decrypt. */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** The class for an encryption type. */
    public static EncryptionType getInstance(int etype) throws KrbException {
        switch (etype) {
        case 17:
        case 18:
            return new Decryptor(etype);
        case 16:
            return new Des3EType();
        default:
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
    }

    /**
     * The encryption types of the libdefaults entry configName of krb5.conf
     * that have a class here; without the entry, all those, strongest first.
     */
    public static int[] getDefaults(String configName) throws KrbException {
        String list = (configName == null || configName.isEmpty()) ? null
                : Config.getInstance().getDefault(configName, "libdefaults");
        if (list == null) {
            return BUILT_IN.clone();
        }
        int[] result = new int[BUILT_IN.length];
        int count = 0;
        for (String name : list.trim().split("[\\s,]+")) {
            int etype = toEType(name.toLowerCase(Locale.ROOT));
            if (indexOf(BUILT_IN, etype, BUILT_IN.length) >= 0 && indexOf(result, etype, count) < 0) {
                result[count++] = etype;
            }
        }
        if (count == 0) {
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        return Arrays.copyOf(result, count);
    }

    /** Those of getDefaults(configName) that one of the keys has. */
    public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
        int[] defaults = getDefaults(configName);
        int count = 0;
        for (int etype : defaults) {
            if (EncryptionKey.findKey(etype, keys) != null) {
                defaults[count++] = etype;
            }
        }
        return Arrays.copyOf(defaults, count);
    }

    private static int toEType(String name) {
        switch (name) {
        case "aes256-cts-hmac-sha1-96":
        case "aes256-cts":
            return 18;
        case "aes128-cts-hmac-sha1-96":
        case "aes128-cts":
            return 17;
        case "des3-cbc-sha1":
        case "des3-cbc-sha1-kd":
        case "des3-hmac-sha1":
            return 16;
        default:
            try {
                return Integer.parseInt(name);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private static int indexOf(int[] values, int value, int count) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
