package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/**
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0], msg-type [1],
 * tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData } (RFC 4120 5.8.1).
 */
public class KRBCred {
    public static final int KRB_CRED = 22;

    private final Ticket[] tickets;
    private final EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets.clone();
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws IOException, KrbException {
        DerInputStream in = APReq.body(encoding, KRB_CRED);
        DerValue seq = APReq.field(in, 2);
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream t = seq.getData();
        ArrayList<Ticket> list = new ArrayList<>();
        while (t.available() > 0) {
            list.add(new Ticket(t.getDerValue()));
        }
        tickets = list.toArray(new Ticket[0]);
        encPart = new EncryptedData(APReq.field(in, 3));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerValue[] values = new DerValue[tickets.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new DerValue(tickets[i].asn1Encode());
        }
        DerOutputStream seq = new DerOutputStream();
        seq.putSequence(values);
        DerOutputStream body = APReq.header(KRB_CRED);
        APReq.put(body, 2, seq.toByteArray());
        APReq.put(body, 3, encPart.asn1Encode());
        return APReq.encode(KRB_CRED, body);
    }
}
