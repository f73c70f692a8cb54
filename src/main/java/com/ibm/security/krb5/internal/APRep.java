package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * AP-REP ::= [APPLICATION 15] SEQUENCE { pvno [0], msg-type [1],
 * enc-part [2] EncryptedData } (RFC 4120 5.5.2).
 */
public class APRep {
    public static final int KRB_AP_REP = 15;

    private final EncryptedData encPart;

    public APRep(byte[] encoding) throws IOException, KrbException {
        encPart = new EncryptedData(APReq.field(APReq.body(encoding, KRB_AP_REP), 2));
    }

    public byte[] asn1Encode() {
        DerOutputStream body = APReq.header(KRB_AP_REP);
        APReq.put(body, 2, encPart.asn1Encode());
        return APReq.encode(KRB_AP_REP, body);
    }
}
