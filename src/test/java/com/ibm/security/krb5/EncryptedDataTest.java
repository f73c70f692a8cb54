/*
 * Encrypts a message longer than one AES block with an etype 18 key under usage 3, checks that the
 * DER re-encodes unchanged and decrypts back, and that a wrong usage or one changed ciphertext bit
 * fails with return code 31.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EncryptedDataTest {
    private static final byte[] PLAIN = "a message longer than one AES block".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void aesRoundTripAndIntegrity() throws Exception {
        EncryptionKey key = new EncryptionKey(new byte[32], 18, 3);
        byte[] der = new EncryptedData(key, PLAIN, 3).asn1Encode();
        EncryptedData parsed = new EncryptedData(new DerValue(der));
        assertArrayEquals(der, parsed.asn1Encode());
        assertArrayEquals(PLAIN, parsed.decrypt(key, 3));
        assertIntegrityFailure(parsed, key, 24);
        // The flip reaches the parsed object only if getBytes returns its own array rather than a
        // copy.
        parsed.getBytes()[5] ^= 1;
        assertIntegrityFailure(parsed, key, 3);
    }

    private static void assertIntegrityFailure(EncryptedData data, EncryptionKey key, int usage) throws Exception {
        try {
            data.decrypt(key, usage);
            fail("decrypted");
        } catch (KrbApErrException e) {
            assertEquals(31, e.returnCode());
        }
    }
}
