/*
 * Frames and unframes GSS-API tokens. The stream constructor checks the 0x60 tag, then reads the
 * outer length and the mechanism OID, and reads the rest as the mechanism token only when asked.
 * asn1Encode writes the OID's DER form and the mechanism token back under tag 0x60. Read and
 * format failures all end as DEFECTIVE_TOKEN GSSExceptions.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of a GSS-API token (RFC 2743 3.1): 0x60, the DER length, the
 * mechanism's OBJECT IDENTIFIER, then the mechanism's own token.
 */
public class TokenHeader {
    private static final int TOKEN_TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        // Copied so that later changes to the caller's array don't reach the token; getMechToken
        // copies again on the way out.
        this.mechToken = mechToken.clone();
    }

    /** Parses a framed token; the mechanism token is the rest of the frame. */
    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        this(new ByteArrayInputStream(token), readMechToken);
    }

    /** Reads a framed token from the stream; the mechanism token is read when asked. */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        try {
            if (in.read() != TOKEN_TAG) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.header.tag");
            }
            // The outer length counts the OID's tag, length and value plus the mechanism token.
            int length = readLength(in);
            int oidTag = in.read();
            int oidLength = readLength(in);
            // The OID is rebuilt with its tag and short-form length in front, because the Oid
            // constructor takes a full DER encoding.
            byte[] oid = new byte[2 + oidLength];
            oid[0] = (byte) oidTag;
            oid[1] = (byte) oidLength;
            readFully(in, oid, 2, oidLength);
            mechanism = new Oid(oid);
            // What is left after the OID. For example, an outer length of 32 and an OID of 9
            // content bytes (11 bytes encoded) leave 21 bytes of mechanism token.
            int rest = length - oid.length;
            if (oidTag != 0x06 || oidLength > 0x7F || rest < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.header.length");
            }
            // When the mechanism token is not read, it is empty and the stream is left at the
            // mechanism token's first byte.
            mechToken = new byte[readMechToken ? rest : 0];
            readFully(in, mechToken, 0, mechToken.length);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    private static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = first & 0x7F; i > 0; i--) {
            length = (length << 8) | in.read();
        }
        if (first > 0x84 || length < 0) {
            throw new IOException("bad token length");
        }
        return length;
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException("token cut short");
            }
            off += n;
            len -= n;
        }
    }

    public byte[] asn1Encode() throws GSSException {
        DerOutputStream content = new DerOutputStream();
        content.writeBytes(mechanism.getDER());
        content.writeBytes(mechToken);
        return new DerOutputStream().write((byte) TOKEN_TAG, content).toByteArray();
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken.clone();
    }
}
