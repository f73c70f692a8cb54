/*
 * Builds aes MIC tokens with Krb5Token3 as type 1, frames them with wrapHeader, reads them back as
 * type 2 from a stream and feeds the message to check it. roundTrip runs the same checks for each
 * aes key size, and a further test shows a des3 key refused in both roles.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * aes MIC tokens: signed by the initiator, verified by the acceptor from a
 * framed stream (Krb5Token2Test checks bytes against the JDK); tampering,
 * truncation and other etypes fail.
 */
public class Krb5Token3Test {

    private static final byte[] MSG1 = "first message".getBytes();
    private static final byte[] MSG2 = "second message".getBytes();

    private static void expect(int major, ThrowingRunnable step) {
        assertEquals(major, assertThrows(GSSException.class, step).getMajor());
    }

    private static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*7 plus the etype, so no two positions hold the same byte and the two
            // aes keys differ.
            bytes[i] = (byte) (i * 7 + etype);
        }
        return new EncryptionKey(bytes, etype, null);
    }

    private static Krb5Token3 sender(byte[] msg, int seq, EncryptionKey key) throws GSSException {
        return Krb5Token3.createWrapToken(1, msg, 0, msg.length, new MessageProp(true), seq, true, key, null);
    }

    private static Krb5Token3 fromBytes(byte[] token, int len, EncryptionKey key) throws GSSException {
        return (Krb5Token3) Krb5Token3.createWrapToken(2, token, 0, len, new MessageProp(true), 0, false, key, null).duplicate();
    }

    /** The receiver reads the token framed by wrapHeader, less the last cut bytes. */
    private static Krb5Token3 fromStream(byte[] token, int cut, EncryptionKey key) throws GSSException {
        // sender(MSG1, 0, key) is used only for its wrapHeader; the bytes framed are the token
        // argument.
        byte[] framed = sender(MSG1, 0, key).wrapHeader(token);
        ByteArrayInputStream in = new ByteArrayInputStream(framed, 0, framed.length - cut);
        return (Krb5Token3) Krb5Token3.createUnwrapToken(2, in, new MessageProp(true), 0, false, key, null).duplicate();
    }

    private void roundTrip(EncryptionKey key) throws GSSException {
        byte[] t1 = sender(MSG1, 41, key).getToken();
        byte[] t2 = sender(MSG2, 0x01020304, key).getToken();
        // 28 bytes: RFC 4121 gives a MIC token a 16-byte header followed by the 12-byte checksum
        // of these aes etypes.
        assertEquals(28, t1.length);
        Krb5Token3 r1 = fromStream(t1, 0, key);
        Krb5Token3 r2 = fromStream(t2, 0, key);
        r1.feed(MSG1, 0, MSG1.length);
        r2.feed(MSG2, 0, MSG2.length);
        assertEquals(41, r1.getSeqNumber());
        // 0x01020304 has a different value in every byte, so a swapped byte order would show.
        assertEquals(0x01020304, r2.getSeqNumber());
        byte[] bad = MSG1.clone();
        bad[3] ^= 1;
        expect(GSSException.BAD_MIC, () -> r1.feed(bad, 0, bad.length));
        // Truncated bytes give FAILURE, while the same token cut short in a stream gives
        // DEFECTIVE_TOKEN.
        expect(GSSException.FAILURE, () -> fromBytes(t1, 20, key));
        expect(GSSException.FAILURE, () -> fromBytes(t1, 10, key));
        expect(GSSException.DEFECTIVE_TOKEN, () -> fromStream(t1, 8, key));
    }

    @Test
    public void aes128() throws GSSException {
        roundTrip(key(17, 16));
    }

    @Test
    public void aes256() throws GSSException {
        roundTrip(key(18, 32));
    }

    @Test
    public void otherEtypeIsBadQop() {
        EncryptionKey des3 = key(16, 24);
        expect(GSSException.BAD_QOP, () -> sender(MSG1, 1, des3));
        // BAD_QOP even on an empty stream shows the etype is refused before any token bytes are
        // read.
        expect(GSSException.BAD_QOP, () -> Krb5Token3.createUnwrapToken(2, new ByteArrayInputStream(new byte[0]),
                new MessageProp(true), 0, false, des3, null));
    }
}
