/*
 * Wraps a token whose bytes come from an InputStream instead of an array. The constructor stores
 * the stream using the parent's constructor that takes no token bytes, so the inherited data field
 * is never filled. When duplicate runs, it reads the mechanism token from the stream and passes it
 * to the inherited unwrapBytes, which builds the type-3 token used for verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken extends Krb5WrapToken {
    /**
     * Holds the source of the token bytes; it is set once in the constructor and read only by
     * duplicate.
     */
    private InputStream stream;

    protected Krb5StreamWrapToken(int type, InputStream stream, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(type, prop, seqNumber, initiator, key, flags);
        // A null stream fails construction with a FAILURE GSSException rather than causing an
        // error later in duplicate.
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    Krb5Token duplicate() throws GSSException {
        // Only type-2 tokens can be duplicated; any other type raises FAILURE with the actual type
        // as the message argument.
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.tokenType)});
        }
        // Each call reads a token from the stream, so the stream's position moves forward every
        // time duplicate runs.
        return this.unwrapBytes(extractMechTokenStream(this.stream));
    }

    private static final String[] messages;

    // Messages are stored encoded and decoded once at class load
    static {
        // Holds two message slots, one used by the constructor's throw and one by duplicate's
        // throw.
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value mask
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
