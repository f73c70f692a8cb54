/*
 * Implements the two AES types for EncryptionType. encrypt and decrypt with a key usage derive an
 * encryption key Ke and an integrity key Ki from the base key through deriveKey. They run cts over
 * a random one-block confounder followed by the data, and append or check the first 12 bytes of an
 * HMAC-SHA1 over that plain text. calculateKeyedChecksum uses a third derived key Kc, and
 * stringToKey makes a base key from a password with PBKDF2 and the same derivation, which in turn
 * uses NFold and single-block cts. decrypt stores its result in an instance field that
 * decryptedData returns, so on one object decrypt must come first, and a later successful decrypt
 * replaces the result.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Krb5;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption types aes128-cts-hmac-sha1-96 (17) and
 * aes256-cts-hmac-sha1-96 (18) of RFC 3962: AES in CBC mode with cipher
 * text stealing, a confounder and HMAC-SHA1-96, with keys derived per key
 * usage (RFC 3961). The size of the key given to an operation picks the
 * AES variant.
 */
public final class Decryptor extends EncryptionType {
    /**
     * AES block size in bytes; it is also the confounder length and the single-block case of cts.
     */
    private static final int BLOCK = 16;
    /**
     * HMAC-SHA1 gives 20 bytes; only the first 12 (96 bits) are sent or compared.
     */
    private static final int MAC_SIZE = 12;
    /**
     * PBKDF2 iteration count that stringToKey uses when s2kparams is null.
     */
    private static final int DEFAULT_ITERATIONS = 4096;
    /**
     * Last byte of the five-byte derivation constant that follows the big-endian usage: 0x99 for
     * the checksum key, 0xAA for the encryption key and 0x55 for the integrity key.
     */
    private static final byte KC = (byte) 0x99;
    private static final byte KE = (byte) 0xAA;
    private static final byte KI = (byte) 0x55;
    /** The constant of the string-to-key step of RFC 3962. */
    private static final byte[] KERBEROS = "kerberos".getBytes(StandardCharsets.US_ASCII);

    /**
     * Only 17 is tested anywhere; any other value gets the key size and checksum type of 18.
     */
    private final int etype;
    /**
     * Plain text of the latest successful decrypt on this instance; it is null until one succeeds
     * and is kept when a later decrypt fails.
     */
    private byte[] decrypted;

    public Decryptor() {
        // The no-argument form is the 256-bit type.
        this(18);
    }

    public Decryptor(int etype) {
        this.etype = etype;
    }

    @Override
    public int eType() {
        return etype;
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        // Ignores its argument and returns the stored array itself, not a copy.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        // The confounder is one random AES block.
        return BLOCK;
    }

    @Override
    public int minimumPadSize() {
        // Cipher text stealing needs no padding, so no pad bytes are added.
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK;
    }

    /** These types have keyed checksums only, see calculateKeyedChecksum. */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) {
        return null;
    }

    @Override
    public int checksumSize() {
        return MAC_SIZE;
    }

    @Override
    public int checksumType() {
        return etype == 17 ? 15 : 16;
    }

    @Override
    public int keyType() {
        return etype;
    }

    @Override
    public int keySize() {
        // 16 bytes for 17 and 32 otherwise; checkInputs still accepts either length whatever the
        // etype.
        return etype == 17 ? 16 : 32;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) {
        // Without a key usage no Ke or Ki can be derived, so this form is refused through
        // I18NException.
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) {
        // The ivec is dropped and the call goes to the usage-less form above.
        return encrypt(data, key);
    }

    @Override
    public void decrypt(byte[] data, byte[] key) {
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
    }

    @Override
    public void decrypt(byte[] data, byte[] key, byte[] ivec) {
        decrypt(data, key);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        // A null ivec makes cts start from a zero IV.
        return encrypt(data, key, null, usage);
    }

    @Override
    public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /** confounder|data under Ke with CTS, then HMAC-SHA1-96 of confounder|data under Ki. */
    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        // Output is 16 + data.length + 12 bytes: 5 data bytes give a 21-byte plain text, 21 cipher
        // bytes and 33 in total.
        checkInputs(data, key);
        byte[] plain = new byte[BLOCK + data.length];
        // A fresh random confounder goes in front of the data, so equal data encrypts differently
        // each time.
        System.arraycopy(RandomBytes.generate(BLOCK), 0, plain, 0, BLOCK);
        System.arraycopy(data, 0, plain, BLOCK, data.length);
        byte[] ke = deriveKey(key, usage, KE);
        byte[] ki = deriveKey(key, usage, KI);
        try {
            // cts always gets at least one block here, because plain already holds the confounder.
            byte[] cipher = cts(ke, ivec, plain, true);
            byte[] out = Arrays.copyOf(cipher, cipher.length + MAC_SIZE);
            // The MAC covers the plain text, confounder included, not the cipher text; its 12
            // bytes are appended after the cipher bytes.
            System.arraycopy(hmac(ki, plain, 0, plain.length), 0, out, cipher.length, MAC_SIZE);
            return out;
        } finally {
            // The derived keys and the plain copy are wiped even when cts or hmac throws; the
            // returned array is separate from them.
            Arrays.fill(ke, (byte) 0);
            Arrays.fill(ki, (byte) 0);
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** Checks the MAC and keeps the plain text, confounder removed, for decryptedData. */
    @Override
    public void decrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        checkInputs(data, key);
        // Fewer than 28 bytes cannot hold a one-block cipher text plus the 12-byte MAC.
        if (data.length < BLOCK + MAC_SIZE) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
        }
        // len is the cipher text length, and the last 12 bytes are the received MAC.
        int len = data.length - MAC_SIZE;
        byte[] ke = deriveKey(key, usage, KE);
        byte[] ki = deriveKey(key, usage, KI);
        try {
            byte[] plain = cts(ke, ivec, Arrays.copyOf(data, len), false);
            byte[] mac = hmac(ki, plain, 0, plain.length);
            // Recomputes the MAC over the decrypted plain text and compares its first 12 bytes
            // with the received ones.
            if (!MessageDigest.isEqual(Arrays.copyOf(mac, MAC_SIZE), Arrays.copyOfRange(data, len, data.length))) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    new Krb5Debug().out(Krb5Debug.CRYPTO, "aes: checksum mismatch, key usage " + usage);
                }
                throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
            }
            // Set only after the MAC matched, with the first block, the confounder, dropped.
            decrypted = Arrays.copyOfRange(plain, BLOCK, plain.length);
        } finally {
            Arrays.fill(ke, (byte) 0);
            Arrays.fill(ki, (byte) 0);
        }
    }

    /** HMAC-SHA1-96 of the bytes under Kc = DK(key, usage|0x99). */
    public static byte[] calculateKeyedChecksum(byte[] data, int offset, int len, byte[] key, int usage)
            throws KrbCryptoException {
        // Only data and key are checked; offset and len go to the Mac as given.
        checkInputs(data, key);
        byte[] kc = deriveKey(key, usage, KC);
        try {
            return Arrays.copyOf(hmac(kc, data, offset, len), MAC_SIZE);
        } finally {
            Arrays.fill(kc, (byte) 0);
        }
    }

    /**
     * The key of type etype (17 or 18) for a password: DK(PBKDF2-HMAC-SHA1(
     * password, salt, iterations, key size), "kerberos"); the iteration count
     * is s2kparams, 4 bytes big endian, 4096 without them.
     */
    public static byte[] stringToKey(char[] password, String salt, byte[] s2kparams, int etype)
            throws KrbCryptoException {
        // 17 gives a 16-byte key, any other etype a 32-byte key.
        int keySize = etype == 17 ? 16 : 32;
        int iterations = DEFAULT_ITERATIONS;
        if (s2kparams != null) {
            if (s2kparams.length != 4) {
                throw new KrbCryptoException("krb5.crypto.s2kparams", new Object[] { s2kparams.length });
            }
            // Big endian: 00 00 10 00 gives 4096 and 00 01 00 00 gives 65536.
            iterations = (s2kparams[0] & 0xFF) << 24 | (s2kparams[1] & 0xFF) << 16
                    | (s2kparams[2] & 0xFF) << 8 | (s2kparams[3] & 0xFF);
        }
        byte[] tkey = null;
        // The salt is encoded as UTF-8, and the output length is given in bits.
        PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations, keySize * 8);
        try {
            tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // The PBKDF2 output is only a temporary key; DK with the 8-byte "kerberos" constant,
            // n-folded to one block, gives the final key of the same length.
            return deriveKey(tkey, KERBEROS);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // The password copy in the spec and the temporary key are cleared on success and on
            // failure alike.
            spec.clearPassword();
            if (tkey != null) {
                Arrays.fill(tkey, (byte) 0);
            }
        }
    }

    /** DK(key, usage|kind) of RFC 3961. */
    private static byte[] deriveKey(byte[] key, int usage, byte kind) throws KrbCryptoException {
        // Usage as four big-endian bytes, then the kind byte: usage 2 with KE gives 00 00 00 02
        // AA, which the next step n-folds to one block.
        byte[] constant = { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, kind };
        return deriveKey(key, constant);
    }

    /** DK(key, constant): the constant n-folded to a block, encrypted over and over. */
    private static byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
        // A 16-byte constant is used as it is; any other length is n-folded to 16 bytes.
        byte[] block = constant.length == BLOCK ? constant.clone() : new NFold(constant).fold(BLOCK);
        byte[] out = new byte[key.length];
        // Each round encrypts the previous block once more and appends it, so a 16-byte key takes
        // one round and a 32-byte key two, and the output length matches the base key.
        for (int i = 0; i < out.length; i += BLOCK) {
            // On exactly one block cts is a single AES encryption under a zero IV.
            block = cts(key, null, block, true);
            System.arraycopy(block, 0, out, i, Math.min(BLOCK, out.length - i));
        }
        return out;
    }

    /**
     * AES-CBC with cipher text stealing (RFC 3962): the last two blocks
     * swapped, the last one cut to the length of the data; one block is
     * plain CBC. The data is at least one block long.
     */
    static byte[] cts(byte[] key, byte[] ivec, byte[] data, boolean encrypt) throws KrbCryptoException {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            // A null ivec means a zero IV.
            IvParameterSpec iv = new IvParameterSpec(ivec == null ? new byte[BLOCK] : ivec);
            int len = data.length;
            // With exactly one block there is nothing to swap, so this is plain CBC.
            if (len == BLOCK) {
                aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, iv);
                return aes.doFinal(data);
            }
            // With len 20, last is 16 and tail 4; with len 32, last is 16 and tail 16, so a whole
            // last block is still swapped.
            int last = (len - 1) / BLOCK * BLOCK; // start of the last, maybe partial, block
            int tail = len - last;
            // buf is the data zero-filled to whole blocks; that zero fill of the last plain block
            // on encrypt is what lets decrypt recover the dropped cipher bytes.
            byte[] buf = Arrays.copyOf(data, last + BLOCK);
            if (encrypt) {
                aes.init(Cipher.ENCRYPT_MODE, spec, iv);
                byte[] c = aes.doFinal(buf);
                byte[] out = Arrays.copyOf(c, len);
                // For len 20, out[0..16] gets the final CBC block c[16..32] and out[16..20] the
                // first 4 bytes of c[0..16]; the other 12 bytes of that block are not sent.
                System.arraycopy(c, last, out, last - BLOCK, BLOCK);
                System.arraycopy(c, last - BLOCK, out, last, tail);
                return out;
            }
            // The stolen block decrypted alone gives the rest of the block before it.
            aes.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(new byte[BLOCK]));
            // This block is the final CBC block; decrypting it gives the zero-filled last plain
            // block XOR the block before, so from byte tail on it equals the unsent bytes of that
            // earlier cipher block.
            byte[] d = aes.doFinal(data, last - BLOCK, BLOCK);
            // Rebuilds normal CBC order in buf: the stolen part plus the rest from d make the
            // second-to-last cipher block, then the final block goes last; the blocks before are
            // already in place.
            System.arraycopy(data, last, buf, last - BLOCK, tail);
            System.arraycopy(d, tail, buf, last - BLOCK + tail, BLOCK - tail);
            System.arraycopy(data, last - BLOCK, buf, last, BLOCK);
            aes.init(Cipher.DECRYPT_MODE, spec, iv);
            // CBC decryption with the real IV, cut to len, which drops the zero tail.
            return Arrays.copyOf(aes.doFinal(buf), len);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data, int offset, int len) throws KrbCryptoException {
        try {
            // Full 20-byte HMAC-SHA1; callers cut it to MAC_SIZE.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(data, offset, len);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private static void checkInputs(byte[] data, byte[] key) {
        // Null data or key is refused before any key derivation.
        if (data == null || key == null) {
            I18NException.throwIllegalArgumentException("krb5.crypto.null.input");
        }
        // Only AES-128 and AES-256 key lengths pass, whatever etype this instance has.
        if (key.length != 16 && key.length != 32) {
            I18NException.throwIllegalArgumentException("krb5.crypto.aes.keysize", new Object[] { key.length });
        }
    }
}
