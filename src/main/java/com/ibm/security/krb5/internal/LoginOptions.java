package com.ibm.security.krb5.internal;

/**
 * The ticket flags a login asks for, numbered as in TicketFlags; a cached
 * ticket serves the login when it has them all.
 */
public class LoginOptions extends KerberosFlags {

    public LoginOptions() {
        super(0);
    }
}
