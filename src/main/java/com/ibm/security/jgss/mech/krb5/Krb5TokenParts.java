package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received aes MIC token that parseHeader splits off: the
 * 16-byte header, its 8 sequence number bytes, the checksum and the flags.
 */
class Krb5TokenParts {

    private final byte[] header;
    private final byte[] seqNumber;
    private final byte[] trailer;
    private final byte[] flags;

    // eType is the key's type, which parseHeader used to size the checksum
    Krb5TokenParts(int eType, byte[] header, byte[] seqNumber, byte[] trailer, byte[] flags) {
        this.header = header;
        this.seqNumber = seqNumber;
        this.trailer = trailer;
        this.flags = flags;
    }

    byte[] getHeader() {
        return header;
    }

    /** The sequence number bytes as the header carries them. */
    byte[] getSeqNumber() {
        return seqNumber;
    }

    /** The checksum that follows the header. */
    byte[] getTrailer() {
        return trailer;
    }

    byte[] getFlags() {
        return flags;
    }
}
