package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0],
 * crealm [1], cname [2], cksum [3] OPTIONAL, cusec [4], ctime [5],
 * subkey [6] OPTIONAL, seq-number [7] UInt32 OPTIONAL,
 * authorization-data [8] OPTIONAL } (RFC 4120 5.5.1), built to be encrypted
 * into an AP-REQ. The authorization data is given encoded.
 */
public class Authenticator {
    public static final int AUTHENTICATOR = 2;

    private final Realm crealm;
    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final byte[] authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, byte[] authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream body = new DerOutputStream();
        APReq.put(body, 0, ASReq.int32(Krb5.PVNO).toByteArray());
        APReq.put(body, 1, crealm.asn1Encode());
        APReq.put(body, 2, cname.asn1Encode());
        if (cksum != null) {
            APReq.put(body, 3, cksum.asn1Encode());
        }
        APReq.put(body, 4, ASReq.int32(cusec).toByteArray());
        APReq.put(body, 5, ctime.asn1Encode());
        if (subKey != null) {
            APReq.put(body, 6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            DerOutputStream seq = new DerOutputStream();
            seq.putInteger(BigInteger.valueOf(seqNumber & 0xFFFFFFFFL));
            APReq.put(body, 7, seq.toByteArray());
        }
        if (authorizationData != null) {
            APReq.put(body, 8, authorizationData);
        }
        return APReq.encode(AUTHENTICATOR, body);
    }
}
