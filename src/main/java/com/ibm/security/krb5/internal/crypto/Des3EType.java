/*
 * Implements triple-DES Kerberos encryption with HMAC-SHA1 integrity, keyed separately for each
 * message usage number. The usage-taking encrypt and decrypt derive a cipher key and an integrity
 * key from one 24-byte base key, by appending a one-byte selector to the big-endian usage number
 * and passing that constant to deriveKey. deriveKey n-folds the constant to one block, chains
 * triple-DES encryptions to 21 bytes and widens them to a 24-byte key with makeKey. A message is
 * an eight-byte random confounder, the data and zero padding, encrypted by des3encrypt and
 * followed by a 20-byte HMAC-SHA1 of that plaintext. decrypt keeps its result in the instance for
 * decryptedData to return, and stringToKey builds a base key from a password and optional salt
 * through the same folding and derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType
{
    /**
     * Kerberos key-usage numbers; one of these is passed as the usage argument and becomes the
     * first four bytes of every derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Selector bytes appended after the four usage bytes; encrypt and decrypt use KD_ENCRYPTION
     * (0xAA) for the cipher key and KD_INTEGRITY (0x55) for the HMAC key, so one base key yields
     * distinct keys for each purpose.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * Sizes in bytes: three 8-byte DES keys, seven random bytes per DES key before parity
     * expansion, one DES block, and the HMAC-SHA1 tag length that decrypt splits off the message
     * tail.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    private static final byte[] KERBEROS;
    /**
     * Initialisation vector used whenever a caller passes a null ivec, in encrypt, decrypt,
     * des3encrypt and the block chaining of deriveKey.
     */
    private static final byte[] ZERO_IV;
    private static String DES3;
    /**
     * Plaintext from the most recent successful decrypt on this instance; it is the only
     * per-instance state and is shared by every call made on the same object.
     */
    private byte[] decrypted;
    /**
     * Message and algorithm constants looked up by index throughout the class; all 49 entries are
     * filled once when the class loads.
     */
    private static final String[] decodedStrings;
    
    static {
        // Fills each slot through decode before any method can read decodedStrings, DES3 or the
        // byte constants.
        final String[] strings = new String[49];
        for (int index = 0; index < strings.length; ++index) {
            strings[index] = decode("");
        }
        decodedStrings = strings;
        KERBEROS = new byte[] {};
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        DES3 = decode("");
    }
    
    // Removes the repeating five-value XOR mask from a string constant.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        int i = 0;
        // Each character is XORed with a value picked by its position modulo 5, so the same
        // character can map to different outputs at different positions.
        while (i < chars.length) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] ^= (char)mask;
            ++i;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * No plaintext exists until decrypt succeeds, so decryptedData returns null before then.
     */
    public Des3EType() {
        this.decrypted = null;
    }
    
    @Override
    public int eType() {
        return 16;
    }
    
    @Override
    public final byte[] decryptedData(final byte[] data) {
        return this.decrypted;
    }
    
    @Override
    public int confounderSize() {
        return 8;
    }
    
    @Override
    public int minimumPadSize() {
        return 0;
    }
    
    @Override
    public int blockSize() {
        return 8;
    }
    
    @Override
    public byte[] calculateChecksum(final byte[] data, final int size) throws KrbCryptoException {
        return null;
    }
    
    @Override
    public int checksumSize() {
        return -1;
    }
    
    @Override
    public int checksumType() {
        return -1;
    }
    
    @Override
    public int keyType() {
        return 16;
    }
    
    @Override
    public int keySize() {
        return 24;
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.decodedStrings[23]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] data, final byte[] key, final byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.decodedStrings[44]);
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.decodedStrings[37]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] data, final byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.decodedStrings[45]);
    }
    
    @Override
    public final void decrypt(final byte[] data, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        // A null ivec makes the full overload fall back to ZERO_IV.
        this.decrypt(data, key, null, usage);
    }
    
    @Override
    public final void decrypt(final byte[] data, final byte[] key, final byte[] ivec, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.decodedStrings[26] + Thread.currentThread().getName() + Des3EType.decodedStrings[27]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[33] + usage);
        }
        try {
            this.checkInputs(data, key, ivec, usage);
            // The last 20 bytes are the HMAC tag, so anything shorter cannot hold a message.
            if (data.length < 20) {
                I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[34]);
            }
            final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
            byte[] ke = null;
            byte[] ki = null;
            try {
                // Five-byte derivation constant: usage in bytes 0 to 3, selector in byte 4; for
                // usage 3 the cipher key constant is 00 00 00 03 AA.
                final byte[] constant = new byte[5];
                intToBytesMSBF(usage, constant);
                // Everything before the trailing 20-byte tag is ciphertext; a 44-byte message
                // gives 24 ciphertext bytes and a 20-byte tag.
                final byte[] encrypted = new byte[data.length - 20];
                System.arraycopy(data, 0, encrypted, 0, encrypted.length);
                constant[4] = Des3EType.KD_ENCRYPTION;
                ke = deriveKey(key, constant);
                final byte[] plain = des3encrypt(encrypted, iv, ke, Cipher.DECRYPT_MODE);
                final byte[] checksum = new byte[20];
                System.arraycopy(data, encrypted.length, checksum, 0, checksum.length);
                constant[4] = Des3EType.KD_INTEGRITY;
                ki = deriveKey(key, constant);
                // The tag is recomputed over the decrypted plaintext, confounder and padding
                // included, which is what encrypt signed, and is compared with Arrays.equals.
                final byte[] hmac = hmacSha1(plain, ki);
                if (!Arrays.equals(hmac, checksum)) {
                    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                        final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[31] + Thread.currentThread().getName() + Des3EType.decodedStrings[28]);
                        krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[25]);
                        krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[35] + new HexDumpEncoder().encodeBuffer(checksum));
                    }
                    throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
                }
                // A plaintext shorter than the confounder cannot contain it, so it is rejected as
                // an integrity failure.
                if (plain.length < 8) {
                    throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY, Des3EType.decodedStrings[30], null);
                }
                // Strips only the eight-byte confounder; any zero padding added by encrypt stays
                // in the stored result, so callers must know the real data length.
                final byte[] decrypted = new byte[plain.length - 8];
                System.arraycopy(plain, 8, decrypted, 0, decrypted.length);
                this.decrypted = decrypted;
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[29] + Thread.currentThread().getName() + Des3EType.decodedStrings[32]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[36]);
                    krb5Debug.out(Krb5Debug.CRYPTO, this.decrypted);
                }
            }
            catch (KrbCryptoException ex) {
                throw ex;
            }
            catch (Exception ex) {
                // Any other failure, such as a cipher error on a bad length, surfaces as
                // KrbCryptoException with its message text.
                throw new KrbCryptoException(ex.toString(), true);
            }
            finally {
                // Both derived keys are zeroed on every exit path, including integrity failures
                // and wrapped exceptions.
                if (ke != null) {
                    Arrays.fill(ke, (byte)0);
                }
                if (ki != null) {
                    Arrays.fill(ki, (byte)0);
                }
            }
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final int usage) throws KrbCryptoException {
        // A null ivec makes the full overload fall back to ZERO_IV.
        return this.encrypt(data, key, null, usage);
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec, final int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.decodedStrings[11] + Thread.currentThread().getName() + Des3EType.decodedStrings[8]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[7] + usage);
        }
        this.checkInputs(data, key, ivec, usage);
        final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
        byte[] ke = null;
        byte[] ki = null;
        try {
            final byte[] constant = new byte[5];
            // Built exactly as in decrypt, so the same usage and base key give the same cipher and
            // integrity keys on both sides.
            intToBytesMSBF(usage, constant);
            constant[4] = Des3EType.KD_ENCRYPTION;
            ke = deriveKey(key, constant);
            constant[4] = Des3EType.KD_INTEGRITY;
            ki = deriveKey(key, constant);
            // Pads data to a multiple of 8: 13 bytes leaves remainder 5 and needs 3 pad bytes,
            // giving 8 + 13 + 3 = 24 bytes to encrypt, while 16 bytes needs none.
            int padSize = 0;
            final int remainder = data.length % 8;
            if (remainder != 0) {
                padSize = 8 - remainder;
            }
            // A fresh random confounder makes equal inputs encrypt differently even under the same
            // key and IV.
            final byte[] confounder = RandomBytes.generate(8);
            final byte[] toBeEncrypted = new byte[confounder.length + data.length + padSize];
            System.arraycopy(confounder, 0, toBeEncrypted, 0, confounder.length);
            System.arraycopy(data, 0, toBeEncrypted, confounder.length, data.length);
            if (padSize != 0) {
                Arrays.fill(toBeEncrypted, confounder.length + data.length, toBeEncrypted.length, (byte)0);
            }
            final byte[] encrypted = des3encrypt(toBeEncrypted, iv, ke, Cipher.ENCRYPT_MODE);
            // The HMAC covers the plaintext rather than the ciphertext, because decrypt verifies
            // it after decrypting.
            final byte[] hmac = hmacSha1(toBeEncrypted, ki);
            // Output layout is ciphertext followed by the 20-byte tag, the split that decrypt
            // expects.
            final byte[] result = new byte[encrypted.length + hmac.length];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(hmac, 0, result, encrypted.length, hmac.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[9] + Thread.currentThread().getName() + Des3EType.decodedStrings[10]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[6]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        finally {
            if (ke != null) {
                Arrays.fill(ke, (byte)0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte)0);
            }
        }
    }
    
    /**
     * Checks preconditions shared by encrypt and decrypt: data and key must be present, the key
     * exactly 24 bytes, and ivec either null or exactly 8 bytes; usage is not range-checked.
     */
    private void checkInputs(final byte[] data, final byte[] key, final byte[] ivec, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[14]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[13]);
        }
        if (key.length != 24) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[15], new Integer[] { new Integer(24), new Integer(key.length) });
        }
        if (ivec != null && ivec.length != 8) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[12], new Integer[] { new Integer(8), new Integer(ivec.length) });
        }
    }
    
    /**
     * Runs one triple-DES operation in either direction, chosen by the Cipher mode; a new Cipher
     * is created on every call, and a null ivec becomes ZERO_IV.
     */
    public static final byte[] des3encrypt(final byte[] data, final byte[] ivec, final byte[] key, final int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Des3EType.decodedStrings[20]);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(key, Des3EType.decodedStrings[22]);
            final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
            cipher.init(mode, secretKeySpec, new IvParameterSpec(iv), new SecureRandom());
            final byte[] output = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[19] + Thread.currentThread().getName() + Des3EType.decodedStrings[18]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[21]);
                krb5Debug.out(Krb5Debug.CRYPTO, output);
            }
            return output;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }
    
    /**
     * Returns the HMAC-SHA1 of input under key and checks that the tag is exactly 20 bytes, the
     * length decrypt assumes when it splits a message.
     */
    static final byte[] hmacSha1(final byte[] input, final byte[] key) throws KrbCryptoException {
        byte[] hmac = null;
        try {
            final Mac mac = Mac.getInstance(Des3EType.decodedStrings[4]);
            mac.init(new SecretKeySpec(key, Des3EType.decodedStrings[3]));
            mac.update(input);
            hmac = mac.doFinal();
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        try {
            if (hmac.length != Des3EType.SHA1_DIGEST_SIZE) {
                throw new KrbCryptoException(Des3EType.decodedStrings[1], new Integer[] { new Integer(hmac.length), new Integer(Des3EType.SHA1_DIGEST_SIZE) });
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[0] + Thread.currentThread().getName() + Des3EType.decodedStrings[2]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[5]);
            krb5Debug.out(Krb5Debug.CRYPTO, hmac);
        }
        return hmac;
    }
    
    /**
     * Writes value most significant byte first into bytes 0 to 3 only, leaving byte 4 free for the
     * selector; 0x01020304 becomes 01 02 03 04.
     */
    static final void intToBytesMSBF(final int value, final byte[] bytes) {
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
    }
    
    /**
     * Same big-endian layout as above, but returns a new four-byte array.
     */
    private static final byte[] intToBytesMSBF(final int value) {
        final byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
        return bytes;
    }
    
    /**
     * Folds the password to 21 bytes, widens it to a 24-byte key with makeKey, then derives the
     * final key from it using the fixed KERBEROS constant.
     */
    public static final byte[] stringToKey(final String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[24]);
        }
        return deriveKey(makeKey(new NFold(password).fold(21)), Des3EType.KERBEROS);
    }
    
    /**
     * The salt is simply appended to the password; a null salt means the password alone is used.
     */
    public static final byte[] stringToKey(final String password, final String salt) throws KrbCryptoException {
        if (salt != null) {
            return stringToKey(password + salt);
        }
        return stringToKey(password);
    }
    
    /**
     * Turns the text constant into bytes with a charset chosen by PlatformCheck, then derives
     * exactly as the byte-array overload does.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final String constant) throws KrbCryptoException {
        try {
            if (constant == null) {
                I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[47]);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        byte[] bytes;
        try {
            if (PlatformCheck.matchesPlatform()) {
                bytes = constant.getBytes(Des3EType.decodedStrings[48]);
            }
            else {
                bytes = constant.getBytes(Des3EType.decodedStrings[46]);
            }
        }
        catch (Exception ex) {
            // If the chosen charset cannot be used, the platform default charset encodes the
            // constant instead.
            bytes = constant.getBytes();
        }
        return deriveKey(baseKey, bytes);
    }
    
    /**
     * The four usage bytes carry no selector byte, so they are n-folded to one block before
     * chaining.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final int usage) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(usage));
    }
    
    /**
     * Derives a 24-byte key from a 24-byte base key and any constant: the constant becomes one
     * 8-byte block, which is chained through triple-DES to 21 bytes and then expanded by makeKey.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final byte[] constant) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[43]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[40]);
        }
        if (baseKey.length != 24) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[39], new Integer[] { new Integer(24), new Integer(baseKey.length) });
        }
        byte[] encrypted = null;
        final byte[] folded = new byte[21];
        byte[] block;
        // An 8-byte constant is already one block and is copied, so zeroing block later leaves the
        // caller's array intact; any other length is n-folded to 8 bytes.
        if (constant.length == 8) {
            block = new byte[8];
            System.arraycopy(constant, 0, block, 0, 8);
        }
        else {
            block = new NFold(constant).fold(8);
        }
        // Chain DES3 encryptions of the block until 21 bytes have been produced.
        for (int i = 0; i < 21; i += 8) {
            encrypted = des3encrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);
            // With 21 bytes needed the loop runs three times: i = 0 and i = 8 each copy 8 bytes
            // and feed the output back as the next input, and at i = 16 only 5 bytes are left, so
            // 5 are copied and the loop stops.
            if (21 - i <= 8) {
                System.arraycopy(encrypted, 0, folded, i, 21 - i);
                break;
            }
            System.arraycopy(encrypted, 0, folded, i, 8);
            System.arraycopy(encrypted, 0, block, 0, 8);
        }
        // Clears the intermediate block and the last cipher output once the 21 bytes are
        // collected.
        Arrays.fill(block, (byte)0);
        Arrays.fill(encrypted, (byte)0);
        final byte[] key = makeKey(folded);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.decodedStrings[38] + Thread.currentThread().getName() + Des3EType.decodedStrings[41]);
            krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.decodedStrings[42]);
            krb5Debug.out(Krb5Debug.CRYPTO, key);
        }
        return key;
    }
    
    /**
     * Widens 21 bytes into a 24-byte key: each group of seven bytes becomes one 8-byte DES key.
     */
    private static final byte[] makeKey(final byte[] bits) {
        if (bits == null) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[17]);
        }
        if (bits.length != 21) {
            I18NException.throwIllegalArgumentException(Des3EType.decodedStrings[16], new Integer[] { new Integer(bits.length), new Integer(21) });
        }
        final byte[] key = new byte[24];
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(bits, i * 7, key, i * 8, 7);
            // The eighth byte gathers the low bit of each of the seven bytes into bits 1 to 7; low
            // bits 1,0,0,0,0,0,1 give (1 << 1) | (1 << 7) = 0x82, and bit 0 starts at zero.
            key[i * 8 + 7] = (byte)((key[i * 8] & 0xFF & 0x1) << 1 | (key[i * 8 + 1] & 0xFF & 0x1) << 2 | (key[i * 8 + 2] & 0xFF & 0x1) << 3 | (key[i * 8 + 3] & 0xFF & 0x1) << 4 | (key[i * 8 + 4] & 0xFF & 0x1) << 5 | (key[i * 8 + 5] & 0xFF & 0x1) << 6 | (key[i * 8 + 6] & 0xFF & 0x1) << 7);
            // DesKeyParity.adjust then receives the whole key with the offset of the 8-byte group
            // just built.
            DesKeyParity.adjust(key, i * 8);
        }
        return key;
    }
}
