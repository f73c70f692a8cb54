/*
 * Builds and checks Kerberos GSS-API wrap tokens. A type 1 instance turns a payload into token
 * bytes, and a type 2 instance parses and verifies received bytes and yields a type 3 instance
 * holding the recovered payload. Both paths use a 16-byte header made of a base header followed by
 * an encoded sequence number. They then either append a keyed checksum over header and payload, or
 * encrypt the payload followed by the header. The privacy flag comes from the MessageProp, or from
 * the first token byte when token bytes are given, and is written back into that prop.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
   The WrapToken class is used for per-message tokens for Krb5/GSSAPI in
   wrap/unwrap.

   Each instance of this class represents a single token.
 */

class WrapToken extends Krb5Token4 {
    static final int CONFOUNDER_SIZE = 16; // 16 bytes
    private static final int BLOCK_SIZE = 16;

    private Debug debug = new Debug();
    /**
     * After construction this is either the caller's array or a private copy whose payload starts
     * at index 0.
     */
    private byte[] token; // message or token
    private int offset;   // offset from which the messages starts
    private int payloadLength;   // length of this message 
    /**
     * Filled only for type 3 tokens, as an array separate from token, and handed out by
     * getPayload.
     */
    private byte[] payloadData;  // used only for input token tracking
    private boolean privacy = false; // encryption flag

    /**
     * Diagnostic strings looked up by fixed index, filled once by the static block below.
     */
    private static final String[] messages;

    static {
        // each message is XOR-encoded with a repeating five-character key
        String[] encoded = {
/*  0*/      "", "", "", "", "",
/*  5*/      "", "", "", "", "",
/* 10*/      "", "", "", "", "",
/* 15*/      "", "", "", "", "",
/* 20*/      "", "", "", "", "",
/* 25*/      "", "", "", "", "",
/* 30*/      "", "", "", "", ""
        };
        // Sized for the 35 entries of the encoded table, so a longer table would overflow this
        // array.
        String[] decoded = new String[35];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key cycles with the character position: position 7 gives 7 % 5 = 2 and
                // selects the third key.
                switch (pos % 5) {
                    case 0:
                        key = 15;
                        break;
                    case 1:
                        key = 91;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 21;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets equal strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }

    /**
       Constructor for a WRAP token.
    */
    WrapToken(int tokenType, byte[] message, int offset, int msgLength,
        MessageProp prop, int sequenceNumber, boolean initiator,
        EncryptionKey encKey, byte[] tokenBytes) throws GSSException {
        // The superclass stores type, prop, sequence number, direction and key before the payload
        // is checked.
        super(tokenType, tokenBytes, prop, sequenceNumber, initiator, encKey);


    // A null message fails with FAILURE before any payload field is set.
    if (message == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
        this.token = message;
        this.offset = offset;
        this.payloadLength = msgLength;
        privacy = prop.getPrivacy();

        // A copy is made unless the payload fills the whole array from index 0. For example, a
        // 20-byte message with offset 4 and length 10 copies bytes 4 to 13 into a new 10-byte
        // array.
        if ((offset != 0) || (message.length - offset != msgLength)) {

            // Rejects a length running past the end: with 20 bytes and offset 4 only 16 remain, so
            // a length of 17 fails.
            if ((message.length - offset) < msgLength)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4],
                new Integer[] {new Integer(message.length), new Integer(offset),
                new Integer(msgLength)});
            byte[] copy = new byte[msgLength];
            System.arraycopy(message, offset, copy, 0, msgLength);
            this.token = copy; 
            this.offset = 0;
        }
        // Type 3 is the unwrapped result, and its payload is kept in a second array for
        // getPayload.
        if (tokenType == 3) {
            this.payloadData = new byte[payloadLength];
            System.arraycopy(this.token, this.offset, this.payloadData, 0,
            this.payloadLength);
        }

        // without token bytes the privacy flag of prop is left as given
        if (tokenBytes != null) {
            this.tokenBytes = tokenBytes;
            // Privacy is on when every bit of the first mask byte is also set in the first token
            // byte, and the caller's prop is overwritten.
            if ((this.tokenBytes[0] & privacyMask[0]) == privacyMask[0])
                prop.setPrivacy(true);

            else
                prop.setPrivacy(false);
        }
        // Re-read so the field agrees with the prop after any change made from the token bytes.
        this.privacy = prop.getPrivacy();
    }

    /**
     * Builds a token without a payload and takes the privacy flag the same way as the main
     * constructor.
     */
    protected WrapToken(int tokenType, byte[] tokenBytes,
        MessageProp prop, int sequenceNumber, boolean initiator,
        EncryptionKey encKey) throws GSSException {
        super(tokenType, tokenBytes, prop, sequenceNumber, initiator, encKey);

        if (tokenBytes != null) {
            this.tokenBytes = tokenBytes;
            if ((this.tokenBytes[0] & privacyMask[0]) == privacyMask[0])
                prop.setPrivacy(true);

            else
                prop.setPrivacy(false);
        }
        this.privacy = prop.getPrivacy();
    }

        
    /**
       Returns the unwrapped payload bytes of an unwrapped (type 3) token.
    */ 
    @Override
    byte[] getPayload() throws GSSException {
        // Only type 3 tokens carry a payload, and other types report a FAILURE naming the token
        // type.
        if (tokenType == 3) {
            return this.payloadData;
        }
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
        new Integer[] {new Integer(tokenType)});
        return null;
    }

    /**
       Primitive wrap token construction routine.
     */
    @Override
    byte[] wrap() throws GSSException {
        // Only a type 1 token may be wrapped.
        if (tokenType != 1) {
            I18NException.throwGSSException ( GSSException.FAILURE, 0, messages[32],
            new Integer[] {new Integer(tokenType)});
        }

        try {
            if (debug.on(6)) {
                debug.out(6, messages[34] + payloadLength + messages[27] + offset + messages[23]);
                debug.out(6, token);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] header = buildHeader();

            byte[] seqNum = new SeqNumberCipher().encodeSeqNumber(
                seqNumber, 
                initiator, key);

            debug.out(10, messages[33]);
            debug.out(10, seqNum);

            // The base header and the encoded sequence number share these 16 bytes, so together
            // they must not exceed 16 or the copy throws.
            byte[] tokenHeader = new byte[16];

            System.arraycopy(header, 0, tokenHeader, 0, header.length);
            System.arraycopy(seqNum, 0,
                tokenHeader, header.length, seqNum.length);
            // A sender that initiated the context uses 24 and an acceptor uses 22. unwrapBytes
            // picks the reverse, so receiver and sender agree.
            int keyusage = initiator ? 24 : 22;
            byte[] encrypted = null;
            byte[] checksum = null;
            if (!privacy) {
                if (debug.on(6))
                    debug.out(6, messages[26]);

                // The checksum covers the header as it stands, before bytes 4 and 5 receive the
                // length.
                checksum = computeChecksum(tokenHeader, token, offset,
                payloadLength, keyusage, key);
                // Bytes 4 and 5 hold the checksum length big-endian, so a 12-byte checksum stores
                // 0 and then 12.
                tokenHeader[4] = (byte)(checksum.length >>> 8);
                tokenHeader[5] = (byte)(checksum.length);
            }

            else { // privacy needed
                if (debug.on(6))
                    debug.out(6, messages[25]);

                // Plaintext is the payload followed by a copy of the header, so the receiver can
                // match the decrypted header against the clear one.
                byte[] message =
                new byte[payloadLength + tokenHeader.length];

                System.arraycopy(token, offset,
            message, 0, payloadLength);

                System.arraycopy(tokenHeader, 0, message, payloadLength,
                tokenHeader.length);

                encrypted = new EncryptedData(key, message, null, keyusage).getBytes();
            }

            // The clear header always opens the output, whichever branch ran.
            baos.write(tokenHeader);

            if (encrypted == null) { // written length = header+payload+checksum
                baos.write(token);
                baos.write(checksum);

            }

            else
                // written length = header+encrypted(payload|header)
                baos.write(encrypted);
            if (debug.on(6)) {
                debug.out(6, messages[28]);
                debug.out(6, tokenHeader);
                debug.out(6, messages[21]);
                debug.out(6, checksum);
                debug.out(6, messages[29]);
                debug.out(6, encrypted != null ? encrypted : token);
                debug.out(6, messages[31]);
                debug.out(6, messages[24] + keyusage);

            }
            return baos.toByteArray();
        }

        catch (GSSException gse) {
            // GSS errors pass through unchanged. Kerberos errors keep their return code as minor
            // status, and any other exception becomes FAILURE with minor status 0.
            throw gse;
        }

        catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE, krbe.returnCode(), messages[22], new String[]{krbe.toString()});
        }

        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[30], new String[]{e.toString()});
        }
        return null;
    }

    /**
       Unwraps this received token (type 2).
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        // Only a received (type 2) token may be unwrapped.
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
            new Integer[] {new Integer(tokenType)});
        }

        if (debug.on(10)) {
            debug.out(10, messages[2]);
            debug.out(10, token);
        }
        return unwrapBytes(this.token);
    }

    /**
     * Parses the bytes, then verifies the checksum or decrypts, and decodes the sequence number.
     * It returns a new type 3 token holding the recovered text and the clear header.
     */
    protected Krb5Token unwrapBytes(byte[] tokenBytes)
        throws GSSException {
        try {
            // Parse the token
            ParsedWrapToken parsedToken = parseToken(tokenBytes);

            debug.out(10, messages[7]);

            byte[] text = null;
            byte[] tokenHeader = parsedToken.getTokenBytes();
            byte[] payload = parsedToken.getPayload();

            // Reverse of the usage chosen in wrap, so it matches the sender's choice.
            int keyusage = initiator ? 22 : 24;

            // Decrypt the text if necessary
            privacy = parsedToken.isPrivacy();

            if (!privacy) {
                if (debug.on(10))
                    debug.out(10, messages[8]);

                // Without privacy the last 12 bytes of the payload are the checksum trailer. A
                // 40-byte payload gives 28 text bytes, with bytes 28 to 39 as the trailer. A
                // payload under 12 bytes gives a negative size and ends in the generic FAILURE.
                int len = payload.length - 12;

                text = new byte[len];

                System.arraycopy(payload, 0, text, 0, len);

                byte[] trailer = new byte[12];

                System.arraycopy(payload, len, trailer, 0, 12);

                byte[] checksum = computeChecksum(parsedToken.getToken(), text, offset,
                text.length, keyusage, key);

                if (debug.on(10)) {
                    debug.out(10, messages[6] + Thread.currentThread().getName() +
                    messages[9]);
                    debug.out(10, messages[20]);
                    debug.out(10, parsedToken.getToken());
                    debug.out(10, messages[19]);
                    debug.out(10, text);
                    debug.out(10, messages[15]);
                    debug.out(10, checksum);
                    debug.out(10, messages[12] + offset +
                    messages[10] + payloadLength);
                    debug.out(10, messages[11]);
                    debug.out(10, messages[16] + keyusage);

                }

                // The checksum length the token declares must equal the computed length before the
                // bytes are compared.
                int cmpLen = parsedToken.getChecksumLength();
                if (cmpLen != checksum.length)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[18]);

                // Arrays.equals also fails when the two arrays differ in length.
                if (!Arrays.equals(checksum, trailer)) {

                    if (debug.on(10)) {
                        debug.out(10, messages[13]);
                        debug.out(10, trailer);
                        debug.out(10, checksum);
                    }

                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[17]);
                }
            }

            else {
                Decryptor dec = new Decryptor();

                // Decryption takes the raw key bytes and the same key usage the sender chose.
                dec.decrypt(payload, key.getBytes(), null, keyusage);

                byte[] result = dec.decryptedData(null);
                // The last 16 decrypted bytes are the header copy, so 56 decrypted bytes leave 40
                // bytes of text.
                text = new byte[result.length - 16];
                System.arraycopy(result, 0, text, 0, text.length);
                // the encrypted header copy must match the clear header
                if (!parsedToken.isHeaderOf(result))
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[17]);
            }

            if (debug.on()) {
                debug.out(10, messages[14]);
            }

            // read out the sequence number
            int seqNum = new SeqNumberCipher().decodeUnencrypted(
                parsedToken.getSeqBytes(), initiator, key);
            // The result's privacy flag mirrors what the received token declared.
            MessageProp prop = new MessageProp(privacy);

            // The clear header is passed as token bytes, so the new token's constructor derives
            // privacy again from its first byte.
            return new WrapToken(3,
            text, 0, text.length, prop, seqNum, initiator, key, tokenHeader);
        }

        catch (GSSException gse) {
            throw gse;
        }

        catch (Exception e) {
            // Any non-GSS failure during parsing, checking or decryption becomes FAILURE carrying
            // the exception text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new String[]{e.toString()});
            return null; // dummy for the compiler
        }
    }
}
