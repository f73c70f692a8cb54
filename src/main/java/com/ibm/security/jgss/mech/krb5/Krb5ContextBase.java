package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RC4-HMAC wrap tokens: a Krb5MessageToken that wraps (mode 1)
 * or unwraps (mode 2) into a mode-3 token holding the message.
 */
abstract class Krb5ContextBase extends Krb5MessageToken {
    protected int loc;
    protected int sequenceNumber;
    protected boolean localInitiator;
    protected EncryptionKey sessionKey;

    protected Krb5ContextBase(int loc, MessageProp msgProp, int sequenceNumber, boolean localInitiator,
            EncryptionKey sessionKey, ContextOptions options) throws GSSException {
        super(loc, msgProp, sequenceNumber, localInitiator, sessionKey, options);
        this.loc = loc;
        this.sequenceNumber = sequenceNumber;
        this.localInitiator = localInitiator;
        this.sessionKey = sessionKey;
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    @Override
    Krb5Token duplicate() throws GSSException {
        return unwrap();
    }

    @Override
    byte[] finish() throws GSSException {
        return getToken();
    }

    /** A wrap token carries its message; unwrap has checked it. */
    @Override
    void processData(byte[] data, int offset, int len) throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "krb5.wrap.processData");
    }

    /** The 8-byte header: token id 2 1, the options' two bytes, filler. */
    byte[] getTokenHeader() throws GSSException {
        byte[] header = buildHeader();
        header[0] = 2;
        return header;
    }

    byte[] addGSSHeader(byte[] token) throws GSSException {
        return wrapHeader(token);
    }

    byte[] removeGSSHeader(byte[] token, int offset, int len) throws GSSException {
        return extractMechToken(token, offset, len);
    }

    byte[] readToken(InputStream in) throws GSSException {
        return extractMechTokenStream(in);
    }

    ParsedToken parseFields(byte[] token) {
        return new ParsedToken(token);
    }

    /** The options of the key's algorithm with the token id as second number. */
    ContextOptions createOptions(int tokenId, EncryptionKey key) throws GSSException {
        return new ContextOptions(selectHeader(0, key).getAlgorithm(), tokenId);
    }
}
