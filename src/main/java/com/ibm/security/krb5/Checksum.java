package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos checksum (RFC 4120 Checksum ::= SEQUENCE { cksumtype [0] Int32,
 * checksum [1] OCTET STRING }).
 */
public class Checksum {
    private final int type;
    private final byte[] value;

    public Checksum(byte[] value, int type) {
        this.value = value.clone();
        this.type = type;
    }

    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = encoding.getData();
        DerValue t = in.getDerValue();
        DerValue v = in.getDerValue();
        if (!t.isContextSpecific((byte) 0) || !v.isContextSpecific((byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        type = t.getData().getInteger();
        value = v.getData().getOctetString();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return value;
    }

    public byte[] asn1Encode() {
        DerOutputStream t = new DerOutputStream();
        t.putInteger(type);
        DerOutputStream v = new DerOutputStream();
        v.putOctetString(value);
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), t);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), v);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }
}
