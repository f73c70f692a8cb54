/*
 * Represents a received Kerberos wrap token whose data is read from an InputStream instead of a
 * byte array. The constructor only stores the stream, and it rejects null. Reading happens in
 * duplicate(), which works only in mode 2 and passes the extracted mechanism token to the
 * inherited decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapTokenStream extends KerberosWrapToken {

    private InputStream stream;

    private static final String[] messages;

    static {
        // message texts are stored XOR-encoded and decoded once here
        String[] encoded = {"", ""};
        int[] key = {72, 73, 52, 85, 41};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
                i++;
            }
            messages[n] = new String(chars).intern();
        }
    }

    /**
     * Constructs incoming token reading its data from a stream
     */
    protected
    KerberosWrapTokenStream(int mode, InputStream bytes,
                                        MessageProp msgProp, int qop, boolean encrypt,
                                        EncryptionKey sessionKey, ContextOptions options) throws GSSException {

        super(mode, msgProp, qop, encrypt, sessionKey, options);

        // The stream is kept and only read later, when duplicate() is called.
        if (bytes != null) {
            stream = bytes;
        } else {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[1]);
        }
    }

    @Override
    Krb5Token duplicate() throws GSSException{
        if (mode != 2)
             I18NException.throwGSSException(
                 GSSException.FAILURE, 0, messages[0],
                     new Integer[]{new Integer(mode)});

        // The stream is read at this point, so each call consumes further input from it.
        return decodeToken(extractMechTokenStream(stream));
    }
}
