/*
 * Runs six cases, each of three receiver kinds with and without privacy: wrap builds a type 1
 * token, and receiver builds the type 2 token of that kind from the bytes, or from a stream for
 * InboundToken. unwrap then returns a Krb5Token4 whose payload, privacy and sequence number are
 * compared with what was sent; a second test changes single bytes and the token type.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Wrap by the initiator, unwrap by the acceptor: Krb5WrapToken4, WrapToken, InboundToken. */
@RunWith(Parameterized.class)
public class Krb5Token4Test {
    private static final byte[] MSG = "two messages, the second one at an offset".getBytes(StandardCharsets.US_ASCII);

    @Parameters(name = "{0} privacy {1}")
    public static List<Object[]> cases() {
        List<Object[]> cases = new ArrayList<>();
        for (String kind : new String[] { "Krb5WrapToken4", "WrapToken", "InboundToken" })
            for (boolean privacy : new boolean[] { false, true })
                cases.add(new Object[] { kind, privacy });
        return cases;
    }

    @Parameter(0) public String kind;
    @Parameter(1) public boolean privacy;

    /** aes128; Krb5Token2Test takes aes256 tokens to and from the JDK. */
    private EncryptionKey key() {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 17);
        return new EncryptionKey(bytes, 17, null);
    }

    private byte[] wrap(int off, int len, int seq) throws GSSException {
        MessageProp mp = new MessageProp(0, privacy);
        // Both the Krb5WrapToken4 and InboundToken cases wrap with Krb5WrapToken4; only the
        // WrapToken case wraps with its own class.
        return kind.equals("WrapToken") ? new WrapToken(1, MSG, off, len, mp, seq, true, key(), null).wrap()
                : new Krb5WrapToken4(1, MSG, off, len, mp, seq, true, key(), null).wrap();
    }

    /** The acceptor's token; the stream of an InboundToken holds the whole token, in two pieces as from a network. */
    private Krb5Token4 receiver(int type, byte[] token) throws GSSException {
        // The receiver's MessageProp starts with the opposite privacy, so the assertion on
        // out.msgProp passes only if unwrap takes privacy from the token.
        MessageProp mp = new MessageProp(0, !privacy);
        switch (kind) {
        case "WrapToken": return new WrapToken(type, token, 0, token.length, mp, 0, false, key(), null);
        // The split after 20 bytes makes the reader cross from one stream into the next in the
        // middle of the token.
        case "InboundToken": return new InboundToken(type, null, new SequenceInputStream(new ByteArrayInputStream(token, 0, 20),
                new ByteArrayInputStream(token, 20, token.length - 20)), mp, 0, false, key());
        default: return new Krb5WrapToken4(type, token, 0, token.length, mp, 0, false, key(), null);
        }
    }

    @Test
    public void twoMessagesUnwrapToTheSentDataPrivacyAndNumber() throws Exception {
        // Offset 0 with 12 bytes and number 7, then offset 5 with the remaining 36 of the 41
        // message bytes and number 8.
        for (int[] m : new int[][] { { 0, 12, 7 }, { 5, MSG.length - 5, 8 } }) {
            Krb5Token4 out = (Krb5Token4) receiver(2, wrap(m[0], m[1], m[2])).unwrap();
            assertArrayEquals(Arrays.copyOfRange(MSG, m[0], m[0] + m[1]), out.getPayload());
            assertEquals(privacy, out.msgProp.getPrivacy());
            assertEquals(m[2], out.seqNumber);
        }
    }

    @Test
    public void changedByteAndWrongTypeAreRefused() throws Exception {
        byte[] token = wrap(0, MSG.length, 1);
        token[token.length - 14] ^= 1;
        // A changed byte near the end fails as FAILURE with privacy and as BAD_MIC without; a
        // receiver built with type 1 fails as FAILURE.
        assertUnwrapFails(privacy ? GSSException.FAILURE : GSSException.BAD_MIC, receiver(2, token));
        assertUnwrapFails(GSSException.FAILURE, receiver(1, token));
        token = wrap(0, MSG.length, 1);
        token[15] ^= 1; // the sequence number in the clear header
        assertUnwrapFails(GSSException.BAD_MIC, receiver(2, token));
    }

    private static void assertUnwrapFails(int major, Krb5Token4 token) {
        assertEquals(major, assertThrows(GSSException.class, token::unwrap).getMajor());
    }
}
