/*
 * Builds and checks integrity tokens over a byte payload, with behaviour chosen by the inherited
 * tokenType. A type-1 token holds the caller's bytes, and getToken returns a header followed by a
 * keyed checksum over them. A type-2 token holds received bytes: duplicate passes them to
 * unwrapBytes, which splits out the header, decodes the sequence number and creates a type-3
 * token. That type-3 token checks each chunk given to feed against the received payload, and
 * finish returns a copy of the token bytes. Calling a method on the wrong type throws a
 * GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends Krb5Token3 {
    /**
     * Holds the token bytes starting at offset and running for length bytes; after parsing, offset
     * is 0 whenever a copy was made.
     */
    private byte[] data;
    private byte[] mic;
    private int offset;
    private int length;

    /**
     * Takes token bytes from an array; null bytes or a range past the array end fail in
     * parseToken.
     */
    protected Krb5WrapToken(int type, byte[] tokenBytes,
                            int offset, int length,
                            MessageProp prop,
                            int seqNumber, boolean initiator,
                            EncryptionKey key,
                            byte[] flags)
            throws GSSException {
        super(type, prop, seqNumber, initiator,
                key, flags);
        parseToken(tokenBytes, offset, length, flags);
    }

    /**
     * Leaves data unset, for subclasses that read the token bytes elsewhere.
     */
    protected Krb5WrapToken(int type, MessageProp prop,
                            int seqNumber, boolean initiator,
                            EncryptionKey key,
                            byte[] flags)
            throws GSSException {
        super(type, prop, seqNumber, initiator,
                key, flags);
    }

    /**
     * Used only by unwrapBytes, which passes in the header, trailer and flags it parsed out.
     */
    private Krb5WrapToken(int type, byte[] tokenBytes,
                          int offset, int length,
                          MessageProp prop,
                          int seqNumber, boolean initiator,
                          EncryptionKey key,
                          byte[] header, byte[] trailer,
                          byte[] flags)
            throws GSSException {
        super(type, prop, seqNumber, initiator,
                key, header, trailer,
                flags);
        parseToken(tokenBytes, offset, length, flags);
    }

    private void parseToken(byte[] tokenBytes, int offset,
                            int length, byte[] flags)
            throws GSSException {
        if (tokenBytes == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    Krb5WrapToken.messages[0]);
        this.data = tokenBytes;
        this.offset = offset;
        this.length = length;
        // Keep a private copy unless the whole array is exactly the token
        if ((offset != 0) || (tokenBytes.length - offset != length))
            if (tokenBytes.length - offset >= length) {
                byte[] copy = new byte[length];
                System.arraycopy(tokenBytes, offset, copy, 0,
                        length);
                this.data = copy;
                this.offset = 0;
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        Krb5WrapToken.messages[1],
                        new Integer[]{new Integer(tokenBytes.length),
                                new Integer(offset), new Integer(length)});
            }
        // Null flags keep whatever the superclass constructor set.
        if (flags != null) {
            this.flags = flags;
        }
        // A type-3 token keeps its own copy of the bytes, so finish is not affected if the data
        // array changes later.
        if (this.tokenType == 3) {
            this.mic = new byte[this.length];
            System.arraycopy(this.data, this.offset, this.mic, 0, this.length);
        }
    }

    @Override
    byte[] getToken()
            throws GSSException {
        // Only type 1 can produce output; other types get UNAVAILABLE rather than FAILURE.
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    Krb5WrapToken.messages[14],
                    new Integer[]{new Integer(this.tokenType)});
        }
        try {
            if (debugLog.on(6)) {
                debugLog
                        .out(6,
                                Krb5WrapToken.messages[18] + this.length + 
                                Krb5WrapToken.messages[17] + this.offset + 
                                Krb5WrapToken.messages[15]);
                debugLog.out(6, this.data);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] header = buildHeader();
            out.write(header);

            // Usage is 25 on the initiator and 23 on the acceptor; feed reverses this, so a token
            // built by one side verifies with the same usage on the other side.
            int usage = this.initiator ? 25 : 23;

            // The checksum covers the header as well as the data, so changing either one breaks
            // verification.
            byte[] checksum = computeChecksum(header, this.data,
                    this.key, usage, true);
            out.write(checksum);
            return out.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    Krb5WrapToken.messages[16],
                    new String[]{e.toString()});
        }
        return null;
    }

    @Override
    Krb5Token duplicate()
            throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    Krb5WrapToken.messages[12],
                    new Integer[]{new Integer(this.tokenType)});
        }
        // Debug level 10 dumps the raw bytes before they are parsed.
        if (debugLog.on(10)) {
            debugLog.out(10, Krb5WrapToken.messages[11]);
            debugLog.out(10, this.data);
        }
        return unwrapBytes(this.data);
    }

    protected Krb5Token unwrapBytes(byte[] tokenBytes)
            throws GSSException {
        try {

            // Header parsing splits out the sequence number, header, trailer and flags; a parse
            // error other than a GSSException becomes FAILURE in the catch below.
            Krb5TokenParts parts = parseHeader(tokenBytes);

            int seqNumber = new SeqNumberCipher().decodeUnencrypted(
                    parts.getSeqNumber(), this.initiator, this.key);

            // The false argument is the privacy state, so the resulting token claims integrity
            // only, not confidentiality.
            MessageProp prop = new MessageProp(false);

            // Because offset is 0 and the length is the whole array, parseToken takes the array
            // without copying it, and then copies it into mic because the type is 3.
            return new Krb5WrapToken(3, tokenBytes, 0, tokenBytes.length,
                    prop, seqNumber,
                    this.initiator, this.key,
                    parts.getHeader(),
                    parts.getTrailer(),
                    parts.getFlags());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    Krb5WrapToken.messages[13],
                    new String[]{e.toString()});
        }
        return null;
    }

    @Override
    void feed(byte[] buffer, int offset, int length)
            throws GSSException {
        if (this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    Krb5WrapToken.messages[7],
                    new Integer[]{new Integer(this.tokenType)});
        }
        // The chunk is copied out so the checksum sees exactly the given range.
        byte[] chunk = new byte[length];
        System.arraycopy(buffer, offset, chunk, 0, length);

        // Usage is the reverse of getToken, so an initiator checks with the acceptor's usage 23
        // and an acceptor checks with 25.
        int usage = this.initiator ? 23 : 25;

        // The checksum is computed over the stored trailer and this chunk, for comparison with the
        // payload from the superclass.
        byte[] computed = computeChecksum(this.trailer, chunk, this.key,
                usage, true);
        if (debugLog.on(10)) {
            debugLog.out(10,
                    Krb5WrapToken.messages[4] + Thread.currentThread().getName() + 
                    Krb5WrapToken.messages[5]);

            debugLog.out(10, Krb5WrapToken.messages[9]);
            debugLog.out(10, computed);
            debugLog.out(10, Krb5WrapToken.messages[10]);
            debugLog.out(10, chunk);
            debugLog.out(10, Krb5WrapToken.messages[3]);

            debugLog.out(10, Krb5WrapToken.messages[8] + usage);
        }

        // The comparison is over the whole array, so any difference in length or content gives
        // BAD_MIC.
        if (!Arrays.equals(computed, this.payload))
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    Krb5WrapToken.messages[6]);
    }

    @Override
    byte[] finish()
            throws GSSException {
        if (this.tokenType == 3) {
            // Returns the field itself rather than a copy, so a caller that changes it also
            // changes this token.
            return this.mic;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                Krb5WrapToken.messages[2],
                new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    private static final String[] messages;

    // Messages are stored encoded and decoded once at class load
    static {
        // Holds nineteen message slots, indexed by the error and debug calls above.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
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
                    mask = 3;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
