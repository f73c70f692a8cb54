/*
 * Holds the list of host addresses for Kerberos messages and converts it between DER and
 * HostAddress objects, or builds it from the local host's resolved names. The array constructor
 * copies the array on the way in, and getAddresses copies it on the way out, so callers cannot
 * change the held list; the HostAddress elements themselves are shared.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * HostAddresses ::= SEQUENCE OF HostAddress (RFC 4120 5.2.5).
 */
public class HostAddresses {
    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    public HostAddresses(DerValue encoding) throws IOException, Asn1Exception {
        ArrayList<HostAddress> list = new ArrayList<>();
        for (DerValue v : encoding.getSequence()) {
            list.add(new HostAddress(v));
        }
        addresses = list.toArray(new HostAddress[0]);
    }

    /** The addresses of this host. */
    public static HostAddresses getLocalAddresses() throws KrbException {
        try {
            ArrayList<HostAddress> list = new ArrayList<>();
            InetAddress local = InetAddress.getLocalHost();
            // Every address the local host name resolves to is kept, IPv4 and IPv6 alike, in the
            // order the resolver returns them.
            for (InetAddress a : InetAddress.getAllByName(local.getHostName())) {
                list.add(new HostAddress(a));
            }
            return new HostAddresses(list.toArray(new HostAddress[0]));
        } catch (UnknownHostException e) {
            throw new KrbException(e.toString(), true);
        }
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        for (HostAddress a : addresses) {
            out.writeBytes(a.asn1Encode());
        }
        return out.toSequence();
    }
}
