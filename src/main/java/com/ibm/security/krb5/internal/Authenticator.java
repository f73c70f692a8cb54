/*
 * Encodes an Authenticator from values the caller has already chosen. Fields are written in
 * ascending tag order, and each optional field whose value is null is left out. The constructor
 * only stores the values, with no checks and no copies.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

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

    public byte[] asn1Encode() {
        // authenticator-vno takes the same constant as the protocol version number pvno.
        DerOutputStream body = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(Krb5.PVNO))
                .putExplicit(1, crealm.asn1Encode()).putExplicit(2, cname.asn1Encode());
        if (cksum != null) {
            body.putExplicit(3, cksum.asn1Encode());
        }
        // cusec and ctime are always written, between the optional checksum and the optional
        // subkey.
        body.putExplicit(4, new DerOutputStream().putInteger(cusec)).putExplicit(5, ctime.asn1Encode());
        if (subKey != null) {
            body.putExplicit(6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            // The Integer is read as an unsigned 32-bit value to fit UInt32, so -1 becomes
            // 4294967295 while 2147483647 stays as it is.
            body.putExplicit(7, new DerOutputStream().putInteger(BigInteger.valueOf(seqNumber & 0xFFFFFFFFL)));
        }
        if (authorizationData != null) {
            // The bytes go under tag 8 as they are, so they must already be a DER-encoded
            // AuthorizationData.
            body.putExplicit(8, authorizationData);
        }
        return body.toApplication(AUTHENTICATOR);
    }
}
