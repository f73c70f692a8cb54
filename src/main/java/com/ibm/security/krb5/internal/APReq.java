package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0], msg-type [1],
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 * (RFC 4120 5.5.1).
 */
public class APReq {
    public static final int KRB_AP_REQ = 14;

    private final APOptions apOptions;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws IOException, KrbException {
        DerInputStream in = body(encoding, KRB_AP_REQ);
        apOptions = new APOptions(field(in, 2));
        ticket = new Ticket(field(in, 3));
        authenticator = new EncryptedData(field(in, 4));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream body = header(KRB_AP_REQ);
        put(body, 2, apOptions.asn1Encode());
        put(body, 3, ticket.asn1Encode());
        put(body, 4, authenticator.asn1Encode());
        return encode(KRB_AP_REQ, body);
    }

    /** The fields of an [APPLICATION type] SEQUENCE, pvno and msg-type read. */
    static DerInputStream body(byte[] encoding, int type) throws IOException, Asn1Exception {
        DerValue value = new DerValue(encoding);
        if (!value.isApplication((byte) type)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = value.getData().getDerValue().getData();
        field(in, 0);
        field(in, 1);
        return in;
    }

    /** The value inside the next field, which must be [n]. */
    static DerValue field(DerInputStream in, int n) throws IOException, Asn1Exception {
        DerValue v = in.getDerValue();
        if (!v.isContextSpecific((byte) n)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return v.getData().getDerValue();
    }

    /** A new SEQUENCE body holding pvno and msg-type. */
    static DerOutputStream header(int type) {
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), ASReq.int32(Krb5.PVNO));
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), ASReq.int32(type));
        return body;
    }

    static void put(DerOutputStream out, int n, byte[] encoded) {
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoded);
    }

    /** [APPLICATION type] SEQUENCE of the body. */
    static byte[] encode(int type, DerOutputStream body) {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) type), seq);
        return out.toByteArray();
    }
}
