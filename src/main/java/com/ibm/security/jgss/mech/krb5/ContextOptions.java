package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithm of a per-message token and its second number (the sealing
 * kind), written to the token header as two bytes: algorithm, second number.
 */
class ContextOptions {
    private final int algorithm;
    private final int sealAlgorithm;

    ContextOptions(int algorithm, int sealAlgorithm) {
        this.algorithm = algorithm;
        this.sealAlgorithm = sealAlgorithm;
    }

    int getAlgorithm() {
        return algorithm;
    }

    byte[] toBytes() {
        return new byte[] { (byte) algorithm, (byte) sealAlgorithm };
    }

    /** The algorithm of the two header bytes toBytes wrote. */
    static int parseAlgorithm(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    @Override
    public String toString() {
        return "algorithm " + algorithm + "/" + sealAlgorithm;
    }
}
