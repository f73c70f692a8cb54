/*
 * Wraps a non-empty realm name and encodes it as a GeneralString; equality and hashing use the
 * exact name.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Realm ::= KerberosString (RFC 4120 5.2.2).
 */
public class Realm {
    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(Krb5.REALM_NULL);
        }
        this.name = name;
    }

    public Realm(DerValue encoding) throws IOException, RealmException {
        // Decoded names go through the same check, so an empty realm in a message throws
        // RealmException.
        this(encoding.getGeneralString());
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralString(name).toByteArray();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Compared with String.equals, so EXAMPLE.COM and example.com are different realms.
        return o instanceof Realm && ((Realm) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
