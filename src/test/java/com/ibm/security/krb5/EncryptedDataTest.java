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
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = new EncryptionKey(new byte[etype == 17 ? 16 : 32], etype, 3);
            for (int usage : new int[] { 3, 24 }) {
                byte[] der = new EncryptedData(key, PLAIN, usage).asn1Encode();
                EncryptedData parsed = new EncryptedData(new DerValue(der));
                assertEquals(Integer.valueOf(3), parsed.getKeyVersionNumber());
                assertArrayEquals(PLAIN, parsed.decrypt(key, usage));
                assertIntegrityFailure(parsed, key, usage == 3 ? 24 : 3);
                parsed.getBytes()[5] ^= 1;
                assertIntegrityFailure(parsed, key, usage);
            }
        }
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
