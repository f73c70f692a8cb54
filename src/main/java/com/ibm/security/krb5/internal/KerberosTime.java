/*
 * Wraps a millisecond timestamp for Kerberos: it encodes as a GeneralizedTime cut to whole
 * seconds, and equals and hashCode also work in whole seconds, so a time that is encoded and
 * decoded again comes back as an equal object.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * KerberosTime ::= GeneralizedTime, to the second (RFC 4120 5.2.3), with the
 * microseconds of the moment it was taken.
 */
public class KerberosTime {
    private final long millis;
    private final int microSeconds;

    public KerberosTime(long millis) {
        this.millis = millis;
        // Microseconds of the sub-second part: 1234567 ms gives 567 times 1000, that is 567000.
        this.microSeconds = (int) (millis % 1000) * 1000;
    }

    /** The current time when now is true, else the epoch. */
    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0L);
    }

    public KerberosTime(DerValue encoding) throws IOException, Asn1Exception {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        this.millis = encoding.getGeneralizedTime().getTime();
        // Decoded times report 0 microseconds.
        this.microSeconds = 0;
    }

    public long getTime() {
        return millis;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        // Subtracting the remainder drops the milliseconds, since KerberosTime allows no fraction
        // of a second.
        out.putGeneralizedTime(new Date(millis - millis % 1000));
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KerberosTime && ((KerberosTime) o).millis / 1000 == millis / 1000;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis / 1000);
    }
}
