/*
 * Encodes an AS request from pvno, msg-type, optional PA-DATA and the request body, wrapped in
 * application tag 10.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ, KDC-REQ ::= SEQUENCE { pvno [1],
 * msg-type [2], padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] }
 * (RFC 4120 5.4.1).
 */
public class ASReq {
    public static final int KRB_AS_REQ = 10;

    private final PAData[] paData;
    private final KDCReqBody body;

    public ASReq(PAData[] paData, KDCReqBody body) {
        this.paData = paData;
        this.body = body;
    }

    public KDCReqBody getBody() {
        return body;
    }

    public byte[] asn1Encode() {
        // KDC-REQ starts its tags at 1, so APReq.header, which uses tags 0 and 1, does not fit
        // here.
        DerOutputStream seq = new DerOutputStream().putExplicit(1, new DerOutputStream().putInteger(Krb5.PVNO))
                .putExplicit(2, new DerOutputStream().putInteger(KRB_AS_REQ));
        // Null or empty PA-DATA leaves the padata field out entirely rather than writing an empty
        // sequence.
        if (paData != null && paData.length > 0) {
            DerOutputStream pas = new DerOutputStream();
            for (PAData pa : paData) {
                pas.writeBytes(pa.asn1Encode());
            }
            seq.putExplicit(3, pas.toSequence());
        }
        return seq.putExplicit(4, body.asn1Encode()).toApplication(KRB_AS_REQ);
    }
}
