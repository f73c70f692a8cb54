package com.ibm.security.krb5.internal;

/**
 * The ticket flags a login asks for, numbered as in TicketFlags; a cached
 * ticket serves the login when it has them all.
 */
public class LoginOptions {
    private int bits;

    public void set(int flag, boolean value) {
        bits = value ? bits | (0x80000000 >>> flag) : bits & ~(0x80000000 >>> flag);
    }

    public boolean get(int flag) {
        return (bits & (0x80000000 >>> flag)) != 0;
    }
}
