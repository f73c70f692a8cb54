/*
 * Encodes the body of a KDC request from values fixed at construction. Fields are written in
 * ascending tag order, as DER needs, and each optional field is left out when null; additional
 * tickets are also left out when the array is empty. The nonce is exposed so the reply's nonce can
 * be checked against it. Nothing is copied or validated when the body is built.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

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
    /**
     * Stored without a copy, so changes to the caller's array show up in later encodings.
     */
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

    public byte[] asn1Encode() {
        // options, realm, till and eTypes are used without null checks, so each of them must be
        // set.
        DerOutputStream seq = new DerOutputStream().putExplicit(0, options.asn1Encode());
        if (cname != null) {
            seq.putExplicit(1, cname.asn1Encode());
        }
        seq.putExplicit(2, realm.asn1Encode());
        if (sname != null) {
            seq.putExplicit(3, sname.asn1Encode());
        }
        if (from != null) {
            seq.putExplicit(4, from.asn1Encode());
        }
        seq.putExplicit(5, till.asn1Encode());
        if (rtime != null) {
            seq.putExplicit(6, rtime.asn1Encode());
        }
        DerOutputStream etypes = new DerOutputStream();
        // The etypes are written in the order given, which is the order of preference the KDC
        // sees.
        for (int etype : eTypes) {
            etypes.putInteger(etype);
        }
        // The nonce and the etype list are required and are written together, between rtime and
        // addresses.
        seq.putExplicit(7, new DerOutputStream().putInteger(nonce)).putExplicit(8, etypes.toSequence());
        if (addresses != null) {
            seq.putExplicit(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            seq.putExplicit(10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null && additionalTickets.length > 0) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket t : additionalTickets) {
                // Each ticket keeps its own encoding, and the sequence holds them in array order.
                tickets.writeBytes(t.asn1Encode());
            }
            seq.putExplicit(11, tickets.toSequence());
        }
        return seq.toSequence();
    }
}
