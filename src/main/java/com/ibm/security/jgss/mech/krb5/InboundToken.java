/*
 * Reads the remainder of a wrap token from a stream and unwraps it through the Krb5WrapToken4
 * logic. The constructor passes the header bytes, message properties and key to the superclass,
 * keeps the stream and rejects a null one. unwrap checks the token type, reads the stream to its
 * end and hands those bytes to unwrapData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Krb5 inbound token read from an input stream
 */
class InboundToken extends Krb5WrapToken4 {

    /**
     * Set once in the constructor; unwrap reads it to the end, so a second unwrap finds no
     * remaining bytes.
     */
    private InputStream input;

    protected InboundToken(int tokId, byte[] tok,
            InputStream is, MessageProp msgProp,
            int appPrivMinorStatus, boolean acceptorSubkey,
            EncryptionKey ssKey) throws GSSException {

        super(tokId, tok, msgProp, appPrivMinorStatus, acceptorSubkey, ssKey);
        if (is != null)
            input = is;
        else
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[0]);
    }

    @Override
    Krb5Token unwrap() throws GSSException {
        // Only token type 2 is accepted; any other value is reported with the type included in the
        // message.
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[1], new Integer[] { new Integer(
                            tokenType) });

        byte restData[] = null;
        try {
            // readAllBytes blocks until end of stream, so the whole rest of the token must be
            // available before unwrapData runs; a read error is reported as GSSException.FAILURE.
            restData = input.readAllBytes();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[2]);
        }

        return unwrapData(restData);
    }

    /**
     * Decodes a string stored XOR-masked in the class file.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 10;
                break;
            case 1:
                key = 120;
                break;
            case 2:
                key = 38;
                break;
            case 3:
                key = 51;
                break;
            default:
                key = 103;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String messages[] = new String[] {
        decode(""), decode(""), decode("")
    };

}
