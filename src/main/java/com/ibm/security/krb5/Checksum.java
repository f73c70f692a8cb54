/*
 * Holds a checksum type and a private copy of the value, and writes them as a DER SEQUENCE with
 * the type under tag [0] and the value under [1].
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * A Kerberos checksum (RFC 4120 Checksum ::= SEQUENCE { cksumtype [0] Int32,
 * checksum [1] OCTET STRING }).
 */
public class Checksum {
    private final int type;
    private final byte[] value;

    public Checksum(byte[] value, int type) {
        this.value = value.clone();
        this.type = type;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(type))
                .putExplicit(1, new DerOutputStream().putOctetString(value)).toSequence();
    }
}
