/*
 * Decodes and encodes an AP-REP through the helpers in APReq, which check the application tag and
 * write pvno and msg-type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REP ::= [APPLICATION 15] SEQUENCE { pvno [0], msg-type [1],
 * enc-part [2] EncryptedData } (RFC 4120 5.5.2).
 */
public class APRep {
    public static final int KRB_AP_REP = 15;

    private final EncryptedData encPart;

    public APRep(byte[] encoding) throws IOException, KrbException {
        DerValue[] f = APReq.fields(encoding, KRB_AP_REP, 3);
        // Only enc-part is required; pvno and msg-type are passed over without checks.
        if (f[2] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        encPart = new EncryptedData(f[2]);
    }

    public byte[] asn1Encode() {
        return APReq.header(KRB_AP_REP).putExplicit(2, encPart.asn1Encode()).toApplication(KRB_AP_REP);
    }
}
