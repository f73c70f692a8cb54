package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The checksum of a Krb5MessageToken: the session key's keyed checksum
 * (aes, HMAC-SHA1-96) over the token header and the message, cut to the
 * length the token carries (20 bytes for algorithm 5, else 8).
 */
class WrapTokenCodec {
    private static final int KEY_USAGE = 23; // KG-USAGE-SIGN
    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private byte[] computed;

    /** The sequence number and direction are not part of the checksum. */
    WrapTokenCodec(byte[] header, byte[] data, EncryptionKey key, int seqNumber, boolean initiator) {
        this.header = header;
        this.data = data;
        this.key = key;
    }

    byte[] encode() throws GSSException {
        byte[] input = Arrays.copyOf(header, header.length + data.length);
        System.arraycopy(data, 0, input, header.length, data.length);
        byte[] sum = null;
        try {
            sum = Decryptor.calculateKeyedChecksum(input, 0, input.length, key.getBytes(), KEY_USAGE);
        } catch (KrbCryptoException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.mic.checksum", new String[] { e.toString() });
        }
        int length = ContextOptions.parseAlgorithm(Arrays.copyOfRange(header, 2, 4)) == 5 ? 20 : 8;
        return Arrays.copyOf(sum, length);
    }

    /** Computes the checksum that matches compares with. */
    WrapTokenCodec decode() throws GSSException {
        computed = encode();
        return this;
    }

    boolean matches(byte[] checksum) {
        return MessageDigest.isEqual(computed, checksum);
    }
}
