/*
 * Converts one network address between an InetAddress, the DER HostAddress form and its byte
 * encoding, with equality over address type and bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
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
        // A null InetAddress leaves addrType at 0 and address null.
        if (inet != null) {
            // Any address that is not IPv4 is tagged as IPv6; 2 and 24 are RFC 4120's address
            // types for the two.
            addrType = inet instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6;
            address = inet.getAddress();
        }
    }

    public HostAddress(DerValue encoding) throws IOException, Asn1Exception {
        DerValue[] f = encoding.getExplicitFields(2);
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        addrType = f[0].getInteger();
        // The octets are kept as given, with no check that their length fits addrType.
        address = f[1].getOctetString();
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(addrType))
                .putExplicit(1, new DerOutputStream().putOctetString(address)).toSequence();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAddress && ((HostAddress) o).addrType == addrType
                && Arrays.equals(((HostAddress) o).address, address);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return 31 * addrType + Arrays.hashCode(address);
    }
}
