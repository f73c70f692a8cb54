package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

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

    public byte[] asn1Encode() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), int32(Krb5.PVNO));
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), int32(KRB_AS_REQ));
        if (paData != null && paData.length > 0) {
            DerValue[] pas = new DerValue[paData.length];
            for (int i = 0; i < pas.length; i++) {
                pas[i] = new DerValue(paData[i].asn1Encode());
            }
            DerOutputStream s = new DerOutputStream();
            s.putSequence(pas);
            seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), s);
        }
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), body.asn1Encode());
        DerOutputStream req = new DerOutputStream();
        req.write(DerValue.tag_Sequence, seq);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) KRB_AS_REQ), req);
        return out.toByteArray();
    }

    static DerOutputStream int32(int value) {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(value);
        return out;
    }
}
