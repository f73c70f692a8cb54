package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1]
 * Microseconds OPTIONAL } (RFC 4120 5.2.7.2), taken now.
 */
public class PAEncTSEnc {
    private final KerberosTime time = new KerberosTime(true);

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, time.asn1Encode())
                .putExplicit(1, new DerOutputStream().putInteger(time.getMicroSeconds())).toSequence();
    }
}
