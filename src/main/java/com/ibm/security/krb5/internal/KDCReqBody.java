package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDC-REQ-BODY ::= SEQUENCE { kdc-options [0], cname [1] OPTIONAL, realm [2],
 * sname [3] OPTIONAL, from [4] OPTIONAL, till [5], rtime [6] OPTIONAL,
 * nonce [7], etype [8], addresses [9] OPTIONAL, enc-authorization-data [10]
 * OPTIONAL, additional-tickets [11] OPTIONAL } (RFC 4120 5.4.1).
 */
public class KDCReqBody {
    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eTypes = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        put(seq, 0, options.asn1Encode());
        if (cname != null) {
            put(seq, 1, cname.asn1Encode());
        }
        put(seq, 2, realm.asn1Encode());
        if (sname != null) {
            put(seq, 3, sname.asn1Encode());
        }
        if (from != null) {
            put(seq, 4, from.asn1Encode());
        }
        put(seq, 5, till.asn1Encode());
        if (rtime != null) {
            put(seq, 6, rtime.asn1Encode());
        }
        put(seq, 7, ASReq.int32(nonce).toByteArray());
        DerValue[] types = new DerValue[eTypes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = new DerValue(ASReq.int32(eTypes[i]).toByteArray());
        }
        DerOutputStream etypes = new DerOutputStream();
        etypes.putSequence(types);
        put(seq, 8, etypes.toByteArray());
        if (addresses != null) {
            put(seq, 9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            put(seq, 10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null && additionalTickets.length > 0) {
            DerValue[] tickets = new DerValue[additionalTickets.length];
            for (int i = 0; i < tickets.length; i++) {
                tickets[i] = new DerValue(additionalTickets[i].asn1Encode());
            }
            DerOutputStream t = new DerOutputStream();
            t.putSequence(tickets);
            put(seq, 11, t.toByteArray());
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, seq);
        return out.toByteArray();
    }

    private static void put(DerOutputStream out, int n, byte[] encoded) {
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoded);
    }
}
