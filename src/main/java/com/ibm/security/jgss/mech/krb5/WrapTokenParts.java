package com.ibm.security.jgss.mech.krb5;

/**
 * The fields Krb5MessageToken.parseTokenParts reads from a token: its algorithm,
 * the 8-byte sequence number field and the checksum.
 */
class WrapTokenParts {
    private final int headerType;
    private final byte[] seqNumber;
    private final byte[] checksum;

    /** The header is parsed already; it is not kept. */
    WrapTokenParts(int headerType, byte[] header, byte[] seqNumber, byte[] checksum) {
        this.headerType = headerType;
        this.seqNumber = seqNumber;
        this.checksum = checksum;
    }

    int getHeaderType() {
        return headerType;
    }

    byte[] getSeqNumber() {
        return seqNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
