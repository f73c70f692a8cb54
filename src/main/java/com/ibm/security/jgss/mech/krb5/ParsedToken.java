package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The fields of an RC4-HMAC wrap token: 8-byte header (its fourth byte the
 * token id), sequence number, checksum, then the data.
 */
class ParsedToken {
    private final byte[] header;
    private final byte[] seqNumberBytes;
    private final byte[] checksum;
    private final byte[] data;

    ParsedToken(byte[] token) {
        header = Arrays.copyOfRange(token, 0, 8);
        seqNumberBytes = Arrays.copyOfRange(token, 8, 16);
        checksum = Arrays.copyOfRange(token, 16, 24);
        data = Arrays.copyOfRange(token, 24, token.length);
    }

    byte[] getHeader() {
        return header;
    }

    int getTokenId() {
        return header[3] & 0xFF;
    }

    byte[] getSeqNumberBytes() {
        return seqNumberBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getData() {
        return data;
    }
}
