/*
 * Builds and parses AP-REQ messages and supplies two helpers that AP-REP and KRB-CRED also use.
 * fields checks the outer application tag and returns the inner sequence's fields indexed by
 * context tag, with null for absent ones. header starts a sequence with pvno at tag 0 and msg-type
 * at tag 1. Each encoder appends its own fields to that header and wraps the result in its
 * application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0], msg-type [1],
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 * (RFC 4120 5.5.1).
 */
public class APReq {
    public static final int KRB_AP_REQ = 14;

    private final APOptions apOptions;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws IOException, KrbException {
        DerValue[] f = fields(encoding, KRB_AP_REQ, 5);
        // ap-options, ticket and authenticator are all required; pvno and msg-type are not
        // checked.
        if (f[2] == null || f[3] == null || f[4] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        apOptions = new APOptions(f[2]);
        ticket = new Ticket(f[3]);
        authenticator = new EncryptedData(f[4]);
    }

    public byte[] asn1Encode() {
        return header(KRB_AP_REQ).putExplicit(2, apOptions.asn1Encode()).putExplicit(3, ticket.asn1Encode())
                .putExplicit(4, authenticator.asn1Encode()).toApplication(KRB_AP_REQ);
    }

    /** The fields of an [APPLICATION type] SEQUENCE, by tag number. */
    static DerValue[] fields(byte[] encoding, int type, int count) throws IOException, Asn1Exception {
        DerValue value = new DerValue(encoding);
        // A message with another application tag, such as a KRB-ERROR, is rejected as a bad
        // identifier.
        if (!value.isApplication((byte) type)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return value.getData().getDerValue().getExplicitFields(count);
    }

    /** A new SEQUENCE body holding pvno and msg-type. */
    static DerOutputStream header(int type) {
        // ASReq cannot use this, because KDC-REQ numbers pvno and msg-type from tag 1.
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(Krb5.PVNO))
                .putExplicit(1, new DerOutputStream().putInteger(type));
    }
}
