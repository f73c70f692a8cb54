/*
 * Represents a Kerberos v5 wrap token that works in three modes. Mode 1 builds an outgoing token
 * in getToken(). Mode 2 holds a received token, and duplicate() decodes it into a new mode 3
 * instance. That mode 3 instance checks message data with processData() and hands back its payload
 * with finish(). Byte-array constructors pass the data through setTokenData, which validates the
 * range and compacts it so offset becomes 0. The expected order on the receiving side is:
 * construct in mode 2, duplicate, processData, finish.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The class represents the Kerberos v5 WRAP token.
 *
 */
class KerberosWrapToken extends Krb5MessageToken {

    /**
     * The token's bytes and the range within them; once a copy has been made, offset is 0 and
     * length is the copied size.
     */
    private byte[] tokenBytes;
    private int offset, length;

    /**
     * Holds its own copy of the token range, separate from tokenBytes, and finish() returns this
     * array itself.
     */
    private byte[] payload; // filled in mode 3

    private Debug debugOut = new Debug();

    private static final String[] messages;

    static {
        // message texts are stored XOR-encoded and decoded once here
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with the key entry at its index modulo five, so the key repeats
        // every five characters; each result is interned into the same index of messages.
        int[] key = {27, 15, 75, 74, 51};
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
     * Constructor for a token built from a byte range; setTokenData rejects null input and ranges
     * that run past the array.
     */
    protected
    KerberosWrapToken(int mode, byte[] bytes, int offset, int len,
                      MessageProp inputMsgProp,
                      int qop, boolean encrypt,
                      EncryptionKey sessionKey, ContextOptions options)
        throws GSSException {

        super(mode, inputMsgProp, qop, encrypt, sessionKey, options);

        setTokenData(bytes, offset, len);
    }

    /**
     * Constructor that leaves tokenBytes unset, for subclasses that supply token data another way.
     */
    protected
    KerberosWrapToken(int mode, MessageProp inputMsgProp,
                int qop, boolean encrypt,
                EncryptionKey sessionKey, ContextOptions options)
        throws GSSException {

        super(mode, inputMsgProp, qop, encrypt, sessionKey, options);
    }

    /**
     * Constructs incoming token from token data
     */
    private KerberosWrapToken(int mode, byte[] bytes, int offset, int len,
                              MessageProp msgProp,
                              int qop, boolean encrypt,
                              EncryptionKey sessionKey,
                              byte[] seqNumber,
                              byte[] checkSum, ContextOptions options)
        throws GSSException {

        // Used only by decodeToken, which passes on the sequence number and checksum it took from
        // the received token.
        super(mode, msgProp, qop, encrypt, sessionKey,
              seqNumber, checkSum, options);

        setTokenData(bytes, offset, len);
    }


    /*
     * verify and initialize the token data
     */
    private void setTokenData(byte[] bytes, int offset, int len)
        throws GSSException {

        if (bytes == null) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[6]);
        }

        tokenBytes = bytes;
        this.offset = offset;
        length = len;

        // When the range is the whole array, the caller's array is kept as is; otherwise only the
        // range is copied. Example: with a 10-byte array, offset 2 and len 5, 8 bytes remain, so 5
        // are copied and offset becomes 0; with len 9, 8 < 9 and an exception is thrown.
        if ((offset != 0) || (bytes.length - offset != len)) {
            if (bytes.length - offset < len) {
                I18NException.throwGSSException(
                    GSSException.FAILURE, 0, messages[7],
                        new Integer[]{new Integer(bytes.length),
                                      new Integer(offset), new Integer(len)});
            }

            byte[] temp = new byte[len];
            System.arraycopy(bytes, offset, temp, 0, len);
            tokenBytes = temp;
            this.offset = 0;
        }

        // Mode 3 tokens keep a separate copy of the data as their payload for finish().
        if (mode == 3) {
            payload = new byte[length];
            System.arraycopy(tokenBytes, this.offset, payload, 0, length);
        }
    }

    /**
    * Builds the wrapped token from the stored data; only valid in mode 1.
    */
    @Override
    byte[] getToken() throws GSSException{

        // Only an outgoing (mode 1) token can be serialized; every other mode gets UNAVAILABLE.
        if (mode != 1)
             I18NException.throwGSSException(
                 GSSException.UNAVAILABLE, 0, messages[4],
                     new Integer[]{new Integer(mode)});

        try {
            if (debugOut.on(6)) {
                debugOut.out(6, messages[1] + length + messages[5]
                               + offset + messages[3]);
                debugOut.out(6, tokenBytes);
            }

            ByteArrayOutputStream bicout = new ByteArrayOutputStream();
            // The header is written first, followed by the encrypted sequence number and then the
            // encoded data; the header is also fed to the codec, so both must use the same bytes.
            byte[] header = buildHeader();
            bicout.write(header);

            // Every call takes a new sequence number, so calling getToken twice yields tokens with
            // different numbers.
            int sendSeqNumber =  SequenceGenerator.nextSequenceNumber(); // generates next Seq number

            byte[] encodedData = new WrapTokenCodec(header, tokenBytes, encKey, sendSeqNumber, true).encode();

            // The sequence number is encrypted using the encoded data together with the qop, the
            // confidentiality flag and the key.
            byte[] encSeqNumber =
                   new SeqNumberCipher().encryptSeqNumber(qop, confidential, encodedData, encKey);

            bicout.write(encSeqNumber);
            bicout.write(encodedData);

            // Adds the outer framing around header, sequence number and data.
            return wrapHeader(bicout.toByteArray());
        } catch (GSSException ex) {
            throw ex;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[2], new String[]{ex.toString()});
        }
        // Reached only if throwGSSException returns without throwing.
        return null;
    }

    /**
    * Decodes the stored token into a new instance in mode 3.
    */
    @Override
    Krb5Token duplicate() throws GSSException{
        // Only a received (mode 2) token can be decoded; any other mode fails before the data is
        // touched.
        if (mode != 2)
             I18NException.throwGSSException(
                 GSSException.FAILURE, 0, messages[12],
                     new Integer[]{new Integer(mode)});

        if (debugOut.on(10)) {
            debugOut.out(10, messages[13] + length + messages[11]
                           + offset + messages[10]);
            debugOut.out(10, tokenBytes);
        }

        // Strips the outer framing from the stored range, then parses the rest into a mode 3
        // token.
        return decodeToken(extractMechToken(tokenBytes, offset, length));
    }


    protected
    Krb5Token decodeToken(byte[] tokenData) throws GSSException {

        try {
            WrapTokenParts wrapTokenParts = parseTokenParts(tokenData);

            int selectAccHeader = wrapTokenParts.getHeaderType();

            // Only header types 2 and 5 are accepted; any other value is reported as BAD_QOP.
            if ((selectAccHeader != 2) && (selectAccHeader != 5)) {
                I18NException.throwGSSException(
                    GSSException.BAD_QOP, 0, messages[9],
                        new Integer[]{new Integer(selectAccHeader)});
            }

            // The sequence number is recovered using the token's checksum and the session key.
            int receivedSeqNumber = new SeqNumberCipher().decryptSeqNumber(wrapTokenParts.getSeqNumber(), confidential, wrapTokenParts.getChecksum(), encKey);

            MessageProp msgprop = new MessageProp(false);

            // The result is built in mode 3 over the whole tokenData, and its options come from
            // the accepted header type.
            return new KerberosWrapToken(3,
                                         tokenData,
                                         0, tokenData.length, msgprop,
                                         receivedSeqNumber, confidential,
                                         encKey,
                                         wrapTokenParts.getSeqNumber(),
                                         wrapTokenParts.getChecksum(),
                                         selectHeader(selectAccHeader, encKey));
        } catch (GSSException ex) {
            throw ex;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[8], new String[]{ex.toString()});
        }
        return null;
    }

    /*
     * Checks the given message data against the token data; only valid in mode 3.
     */
    @Override
    void
    processData(byte[] data, int offset, int len) throws GSSException {

        if (mode != 3)
             I18NException.throwGSSException(
                 GSSException.UNAVAILABLE, 0, messages[14],
                     new Integer[]{new Integer(mode)});

        // Only the requested range is copied, so the codec never sees bytes outside it.
        byte[] dataCopy = new byte[len];
        System.arraycopy(data, offset, dataCopy, 0, len);

        WrapTokenCodec wrapTokenCodec = new WrapTokenCodec(buildHeader(), dataCopy, encKey, SequenceGenerator.nextSequenceNumber(), true).decode();

        // A mismatch with the checksum carried by this token is reported as BAD_MIC.
        if (!wrapTokenCodec.matches(checksum))
            I18NException.throwGSSException(
                GSSException.BAD_MIC, 0, messages[15]);
    }

    /**
    * Returns the message payload; only valid in mode 3.
    */
    @Override
    byte[] finish() throws GSSException {

        // Any mode other than 3 has no payload and gets UNAVAILABLE.
        if (mode == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[0], new Integer[]{new Integer(mode)});
        }
        return null;
    }
}
