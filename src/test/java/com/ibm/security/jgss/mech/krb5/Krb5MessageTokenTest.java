/*
 * Exercises Krb5MessageToken in both roles: type 1 produces a MIC token for a message and sequence
 * number, and type 2, built from the token bytes or read from a stream and then duplicated, checks
 * the message with processData. Further tests cover refused headers and roles, the RC4
 * sequence-number MAC in both directions, and the RC4 wrap path ending in FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * RFC 1964 style MIC tokens with aes keys, the RC4-HMAC sequence number MAC
 * and the RC4-HMAC wrap token whose digest names are hidden.
 */
public class Krb5MessageTokenTest {
    private static final byte[] MSG1 = "first message".getBytes();
    private static final byte[] MSG2 = "second message".getBytes();

    /**
     * Every key byte is the etype number, so keys of different etypes differ.
     */
    private static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) etype);
        return new EncryptionKey(bytes, etype, null);
    }

    private static byte[] mic(byte[] msg, int seq, EncryptionKey key) throws GSSException {
        return Krb5MessageToken.newWrapper(1, msg, 0, msg.length, new MessageProp(0, false), seq, true, key).getToken();
    }

    private static Krb5MessageToken accept(byte[] token, EncryptionKey key) throws GSSException {
        return (Krb5MessageToken) Krb5MessageToken.newWrapper(2, token, 0, token.length, new MessageProp(0, false), 0,
                false, key).duplicate();
    }

    private static void assertMajor(int major, ThrowingRunnable action) {
        assertEquals(major, assertThrows(GSSException.class, action).getMajor());
    }

    @Test
    public void acceptorVerifiesMessagesFromBytesAndStream() throws Exception {
        EncryptionKey key = key(18, 32);
        byte[] t1 = mic(MSG1, 41, key);
        byte[] t2 = mic(MSG2, 42, key);
        Krb5MessageToken m1 = accept(t1, key);
        m1.processData(MSG1, 0, MSG1.length);
        // getQop on the receiving token returns the sequence number given to the sender, 41 here.
        assertEquals(41, m1.getQop());
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(t1);
        both.write(t2);
        // Both tokens sit back to back in one stream, so each newWrapperFromStream must consume
        // exactly one token; the second read yields 42 only if the first stopped at its token's
        // end.
        ByteArrayInputStream in = new ByteArrayInputStream(both.toByteArray());
        for (int i = 0; i < 2; i++) {
            byte[] msg = i == 0 ? MSG1 : MSG2;
            Krb5MessageToken m = (Krb5MessageToken) Krb5MessageToken
                    .newWrapperFromStream(2, in, new MessageProp(0, false), 0, false, key).duplicate();
            m.processData(msg, 0, msg.length);
            assertEquals(41 + i, m.getQop());
        }
        Krb5MessageToken m2 = accept(t2, key);
        byte[] changed = MSG2.clone();
        // Flipping one bit of the message must make processData fail with BAD_MIC.
        changed[3] ^= 1;
        assertMajor(GSSException.BAD_MIC, () -> m2.processData(changed, 0, changed.length));
    }

    @Test
    public void foreignMechanismAndWrongModesAreRejected() throws Exception {
        EncryptionKey key = key(17, 16);
        byte[] token = mic(MSG1, 1, key);
        // The inner mechanism token rewrapped under the SPNEGO OID, which the krb5 receiver
        // refuses as DEFECTIVE_TOKEN.
        byte[] spnego = new TokenHeader(new Oid("1.3.6.1.5.5.2"),
                Krb5Token.extractMechToken(token, 0, token.length)).asn1Encode();
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> accept(spnego, key));
        Krb5MessageToken received = Krb5MessageToken.newWrapper(2, token, 0, token.length,
                new MessageProp(0, false), 0, false, key);
        // A type 2 token cannot produce a token or checksum (UNAVAILABLE); duplicate on a type 1
        // token and a role of 4 both give FAILURE.
        assertMajor(GSSException.UNAVAILABLE, () -> received.getToken());
        assertMajor(GSSException.UNAVAILABLE, () -> received.getChecksum());
        assertMajor(GSSException.FAILURE, () -> Krb5MessageToken.newWrapper(1, MSG1, 0, MSG1.length,
                new MessageProp(0, false), 1, true, key).duplicate());
        assertMajor(GSSException.FAILURE, () -> Krb5MessageToken.newWrapper(4, MSG1, 0, MSG1.length,
                new MessageProp(0, false), 1, true, key));
    }

    @Test
    public void seqNumberMacTravelsOneWay() throws Exception {
        EncryptionKey rc4 = key(23, 16);
        byte[] checksum = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // A MAC made with the flag true decodes to the same number with the flag false; decoding
        // it with another true instance gives BAD_MIC, so the flag separates the two directions.
        byte[] mac = new SeqNumberMac(true, checksum, rc4).createMac(0x01020304);
        assertEquals(0x01020304, new SeqNumberMac(false, checksum, rc4).decodeSeqNumber(mac));
        assertMajor(GSSException.BAD_MIC, () -> new SeqNumberMac(true, checksum, rc4).decodeSeqNumber(mac));
    }

    @Test
    public void rc4WrapEndsInFailureOnHiddenNames() throws Exception {
        Krb5MessageToken token = Krb5MessageToken.newWrapper(1, MSG1, 0, MSG1.length, new MessageProp(0, true), 5,
                true, key(23, 16));
        // Privacy with an RC4 key makes newWrapper return a Krb5WrapToken3.
        assertTrue(token instanceof Krb5WrapToken3);
        assertMajor(GSSException.FAILURE, () -> ((Krb5WrapToken3) token).wrap());
    }
}
