/*
 * Checks the Kerberos crypto against published vectors: AES string-to-key, AES-CTS in both
 * directions, and n-fold. It also checks the default enctype list, how it filters keys, and the
 * triple-DES key length check. hex turns the spaced hex of the vectors into bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;

import com.ibm.security.krb5.EncryptionKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DecryptorTest {

    private static byte[] hex(String s) {
        // A leading 01 keeps leading zero bytes and stops BigInteger from adding a sign byte, and
        // it is dropped afterwards. For example, "00ff" becomes 0x0100ff, whose bytes {01,00,ff}
        // give {00,ff}.
        byte[] b = new BigInteger("01" + s.replace(" ", ""), 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    /** RFC 3962 appendix B: "password", "ATHENA.MIT.EDUraeburn", 1 iteration. */
    @Test
    public void stringToKeyMatchesRfc3962() throws Exception {
        // The iteration count is written as four big-endian bytes, here 1. Enctype 17 yields a
        // 16-byte key and 18 a 32-byte key from the same password and salt.
        byte[] oneIteration = { 0, 0, 0, 1 };
        assertArrayEquals(hex("42a27ca8d938251dad4fdbbc35be9349"), EncryptionKey.acquireSecretKey(
                "password".toCharArray(), "ATHENA.MIT.EDUraeburn", 17, oneIteration).getBytes());
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
                EncryptionKey.acquireSecretKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", 18,
                        oneIteration).getBytes());
    }

    /** RFC 3962 appendix B: AES-CTS with a partial and a full last block. */
    @Test
    public void ctsMatchesRfc3962() throws Exception {
        byte[] key = "chicken teriyaki".getBytes(StandardCharsets.US_ASCII);
        byte[] in = "I would like the General Gau's Chicken, please, and wonton soup.".getBytes(StandardCharsets.US_ASCII);
        byte[] out17 = hex("c6353568f2bf8cb4d8a580362da7ff7f97");
        byte[] out32 = hex("39312523a78662d5be7fcbcc98ebf5a897687268d6ecccc0c07b25e25ecfe584");
        // A null IV is passed; true encrypts and false decrypts, and each output must invert back
        // to the other vector.
        assertArrayEquals(out17, Decryptor.cts(key, null, java.util.Arrays.copyOf(in, 17), true));
        assertArrayEquals(out32, Decryptor.cts(key, null, java.util.Arrays.copyOf(in, 32), true));
        assertArrayEquals(java.util.Arrays.copyOf(in, 17), Decryptor.cts(key, null, out17, false));
        assertArrayEquals(java.util.Arrays.copyOf(in, 32), Decryptor.cts(key, null, out32, false));
    }

    /** RFC 3961 appendix A.1. */
    @Test
    public void nFoldMatchesRfc3961() {
        // fold(n) gives n bytes: 8 from the 6-byte "012345" and 21 from "kerberos".
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4"), new NFold("kerberos").fold(21));
    }

    @Test
    public void defaultsWithoutConfigKeepTheKeysTypes() throws Exception {
        // Without configuration the defaults are 18 then 17. Given keys and an empty setting, only
        // the keys' enctypes that appear among the defaults remain, so etype 3 is dropped.
        assertArrayEquals(new int[] { 18, 17 }, EncryptionType.getDefaults(null));
        EncryptionKey[] keys = { new EncryptionKey(new byte[16], 17, null), new EncryptionKey(new byte[8], 3, null) };
        assertArrayEquals(new int[] { 17 }, EncryptionType.getDefaults("", keys));
    }

    @Test(expected = IllegalArgumentException.class)
    public void des3RejectsShortKey() throws Exception {
        // An 8-byte key is too short for triple DES and must be refused with
        // IllegalArgumentException.
        new Des3EType().encrypt(new byte[8], new byte[23], 1);
    }
}
