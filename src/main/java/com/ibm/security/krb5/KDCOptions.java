/*
 * Holds the flags of a KDC request; the constants are RFC 4120 bit positions: forwardable 1,
 * proxiable 3, renewable 8.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * KDCOptions ::= KerberosFlags (RFC 4120 5.4.1).
 */
public class KDCOptions extends KerberosFlags {
    public static final int FORWARDABLE = 1;
    public static final int PROXIABLE = 3;
    public static final int RENEWABLE = 8;

    public KDCOptions() {
        super(0);
    }
}
