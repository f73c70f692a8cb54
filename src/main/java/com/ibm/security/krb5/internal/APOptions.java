/*
 * Carries the flags of an AP request; MUTUAL_REQUIRED is the RFC 4120 bit position that asks the
 * server to answer with an AP-REP.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * APOptions ::= KerberosFlags (RFC 4120 5.5.1).
 */
public class APOptions extends KerberosFlags {
    public static final int MUTUAL_REQUIRED = 2;

    public APOptions() {
        super(0);
    }

    public APOptions(DerValue encoding) throws IOException {
        super(encoding);
    }
}
