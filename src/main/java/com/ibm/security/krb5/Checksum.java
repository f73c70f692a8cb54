package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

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

    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] f = encoding.getExplicitFields(2);
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        type = f[0].getInteger();
        value = f[1].getOctetString();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return value;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(type))
                .putExplicit(1, new DerOutputStream().putOctetString(value)).toSequence();
    }
}
