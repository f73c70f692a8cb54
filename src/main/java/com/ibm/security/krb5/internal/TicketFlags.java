package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TicketFlags ::= KerberosFlags (RFC 4120 5.3), kept as the 32-bit number
 * whose highest bit is flag 0, as the credentials cache stores it.
 */
public class TicketFlags {
    public static final int FORWARDABLE = 1;
    public static final int PROXIABLE = 3;
    public static final int RENEWABLE = 8;
    public static final int INITIAL = 9;
    public static final int PRE_AUTHENT = 10;

    private final int bits;

    public TicketFlags(int bits) {
        this.bits = bits;
    }

    public TicketFlags(DerValue encoding) throws IOException {
        byte[] b = encoding.getBitString();
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (i < b.length ? b[i] & 0xFF : 0);
        }
        bits = value;
    }

    public boolean get(int flag) {
        return (bits & (0x80000000 >>> flag)) != 0;
    }

    /** Whether these flags have every flag the login options ask for. */
    public boolean match(LoginOptions options) {
        for (int flag = 0; flag < 32; flag++) {
            if (options.get(flag) && !get(flag)) {
                return false;
            }
        }
        return true;
    }

    public int toInt() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TicketFlags && ((TicketFlags) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
