/*
 * Represents a Kerberos principal as name type, components and realm, built from a string, from
 * parts, or from DER with the realm supplied by the enclosing message. A string is split at its
 * last '@' for the realm and at every '/' for components. Encoding writes only the type and the
 * components, so the realm travels separately. match, equals and hashCode compare components,
 * never the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF
 * KerberosString } (RFC 4120 5.2.2), with the realm it belongs to. Written
 * as component/component@REALM; a name without a realm takes the default
 * realm of krb5.conf.
 */
public class PrincipalName {
    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_HST = 3;

    private final int nameType;
    private final String[] nameStrings;
    private Realm realm;

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("empty principal name");
        }
        // Only the last '@' splits, so a@b@R gives name a@b and realm R; a trailing '@' gives an
        // empty realm, which Realm rejects with RealmException.
        int at = name.lastIndexOf('@');
        String realmName = null;
        if (at >= 0) {
            realmName = name.substring(at + 1);
            name = name.substring(0, at);
        } else {
            try {
                // Config is read again when java.security.krb5.conf names another file, so the
                // default realm can differ between calls.
                realmName = Config.getInstance().getDefaultRealm();
            } catch (KrbException e) {
                // no default realm: the name stays without one
            }
        }
        nameType = type;
        // The -1 limit keeps empty components: host/kdc1 gives host and kdc1, while host/ gives
        // host and an empty string.
        nameStrings = name.split("/", -1);
        realm = realmName == null ? null : new Realm(realmName);
    }

    public PrincipalName(String[] nameParts, int type, Realm realm) {
        // The parts array is copied so later changes by the caller do not reach this name.
        this.nameStrings = nameParts.clone();
        this.nameType = type;
        this.realm = realm;
    }

    /** Parses a PrincipalName; the realm comes from the enclosing structure. */
    public PrincipalName(DerValue encoding, Realm realm) throws IOException, Asn1Exception {
        // Both name-type and name-string must be present; each component is read as a
        // GeneralString.
        DerValue[] f = encoding.getExplicitFields(2);
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        nameType = f[0].getInteger();
        ArrayList<String> list = new ArrayList<>();
        for (DerValue v : f[1].getSequence()) {
            list.add(v.getGeneralString());
        }
        nameStrings = list.toArray(new String[0]);
        this.realm = realm;
    }

    public byte[] asn1Encode() {
        DerOutputStream names = new DerOutputStream();
        for (String s : nameStrings) {
            names.putGeneralString(s);
        }
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(nameType))
                .putExplicit(1, names.toSequence()).toSequence();
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * Replaces the realm; a null or empty name throws RealmException from Realm.
     */
    public void setRealm(String realmName) throws RealmException {
        this.realm = new Realm(realmName);
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    /** The default salt: the realm, then the name components. */
    public String getSalt() {
        // For realm EXAMPLE.COM and components host and kdc1 this gives EXAMPLE.COMhostkdc1; with
        // no realm only the components are joined, with no separator.
        StringBuilder sb = new StringBuilder(realm == null ? "" : realm.toString());
        for (String s : nameStrings) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Same components and, where both have one, the same realm. */
    public boolean match(PrincipalName other) {
        // A null realm on either side matches any realm.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    private String getNameString() {
        return String.join("/", nameStrings);
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }

    @Override
    public boolean equals(Object o) {
        // Stricter than match: the realms must be both null or both set and equal, so user and
        // user@R match but are not equal.
        return o instanceof PrincipalName && match((PrincipalName) o)
                && (realm == null) == (((PrincipalName) o).realm == null);
    }

    @Override
    public int hashCode() {
        // Hashes only the components, which equals always compares, so equal names share a hash.
        return Arrays.hashCode(nameStrings);
    }
}
