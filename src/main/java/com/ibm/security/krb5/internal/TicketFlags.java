package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TicketFlags ::= KerberosFlags (RFC 4120 5.3).
 */
public class TicketFlags extends KerberosFlags {
    public static final int FORWARDABLE = 1;
    public static final int INITIAL = 9;

    public TicketFlags(int bits) {
        super(bits);
    }

    public TicketFlags(DerValue encoding) throws IOException {
        super(encoding);
    }

    /** Whether these flags have every flag the login options ask for. */
    public boolean match(LoginOptions options) {
        return (toInt() & options.toInt()) == options.toInt();
    }
}
