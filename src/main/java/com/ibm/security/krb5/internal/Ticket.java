package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0], realm [1], sname [2],
 * enc-part [3] EncryptedData } (RFC 4120 5.3). Kept with its encoding, which
 * only the service can read.
 */
public class Ticket {
    private final byte[] encoding;
    private final PrincipalName sname;
    private final EncryptedData encPart;

    public Ticket(byte[] encoding) throws IOException, KrbException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue value) throws IOException, KrbException {
        if (!value.isApplication((byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        encoding = value.toByteArray();
        DerInputStream in = value.getData().getDerValue().getData();
        in.getDerValue();
        Realm realm = new Realm(in.getDerValue().getData().getDerValue());
        sname = new PrincipalName(in.getDerValue().getData().getDerValue(), realm);
        encPart = new EncryptedData(in.getDerValue().getData().getDerValue());
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptedData getEncPart() {
        return encPart;
    }

    public byte[] asn1Encode() {
        return encoding.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ticket && Arrays.equals(((Ticket) o).encoding, encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
