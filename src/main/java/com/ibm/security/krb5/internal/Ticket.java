/*
 * Checks that a DER value is an application-1 Ticket with realm, sname and enc-part present, then
 * keeps its whole encoding unparsed so it can be sent again.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0], realm [1], sname [2],
 * enc-part [3] EncryptedData } (RFC 4120 5.3). Kept with its encoding, which
 * only the service can read.
 */
public class Ticket {
    private final byte[] encoding;

    public Ticket(byte[] encoding) throws IOException, KrbException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue value) throws IOException, KrbException {
        if (!value.isApplication((byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The bytes are kept exactly as received, so asn1Encode gives back the same encoding.
        encoding = value.toByteArray();
        DerValue[] f = value.getData().getDerValue().getExplicitFields(4);
        if (f[1] == null || f[2] == null || f[3] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
    }

    public byte[] asn1Encode() {
        // Returns a copy so callers cannot change the stored bytes.
        return encoding.clone();
    }
}
