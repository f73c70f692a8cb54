package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1]
 * Microseconds OPTIONAL } (RFC 4120 5.2.7.2), taken now.
 */
public class PAEncTSEnc {
    private final KerberosTime time = new KerberosTime(true);

    public byte[] asn1Encode() {
        DerOutputStream usec = new DerOutputStream();
        usec.putInteger(time.getMicroSeconds());
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), time.asn1Encode());
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), usec);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }
}
