package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING }
 * (RFC 4120 5.2.5).
 */
public class HostAddress {
    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    /** The address of an InetAddress; a null one has no address. */
    public HostAddress(InetAddress inet) {
        if (inet != null) {
            addrType = inet instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6;
            address = inet.getAddress();
        }
    }

    public HostAddress(DerValue encoding) throws IOException, Asn1Exception {
        DerInputStream in = encoding.getData();
        DerValue type = in.getDerValue();
        DerValue addr = in.getDerValue();
        if (!type.isContextSpecific((byte) 0) || !addr.isContextSpecific((byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        addrType = type.getData().getInteger();
        address = addr.getData().getOctetString();
    }

    public byte[] asn1Encode() {
        DerOutputStream type = new DerOutputStream();
        type.putInteger(addrType);
        DerOutputStream addr = new DerOutputStream();
        addr.putOctetString(address);
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), addr);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAddress && ((HostAddress) o).addrType == addrType
                && Arrays.equals(((HostAddress) o).address, address);
    }

    @Override
    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
