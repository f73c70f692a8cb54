package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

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
        byte[] sum = new MicComputer(header, data, key, true, KEY_USAGE).compute();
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
