/*
 * Builds and parses a KRB-CRED message, which is a sequence of tickets plus the encrypted
 * credential part. It uses APReq's helpers for the outer tag, pvno and msg-type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0], msg-type [1],
 * tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData } (RFC 4120 5.8.1).
 */
public class KRBCred {
    public static final int KRB_CRED = 22;

    private final Ticket[] tickets;
    private final EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        // The array is copied; the Ticket objects themselves are shared.
        this.tickets = tickets.clone();
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws IOException, KrbException {
        DerValue[] f = APReq.fields(encoding, KRB_CRED, 4);
        if (f[2] == null || f[3] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        // Each element of the tickets sequence becomes one Ticket, in order; an empty sequence
        // gives an empty array.
        DerValue[] t = f[2].getSequence();
        tickets = new Ticket[t.length];
        for (int i = 0; i < t.length; i++) {
            tickets[i] = new Ticket(t[i]);
        }
        encPart = new EncryptedData(f[3]);
    }

    public byte[] asn1Encode() throws Asn1Exception {
        DerOutputStream seq = new DerOutputStream();
        for (Ticket t : tickets) {
            seq.writeBytes(t.asn1Encode());
        }
        // The tickets are wrapped in one SEQUENCE under tag 2, then enc-part follows under tag 3.
        return APReq.header(KRB_CRED).putExplicit(2, seq.toSequence()).putExplicit(3, encPart.asn1Encode())
                .toApplication(KRB_CRED);
    }
}
