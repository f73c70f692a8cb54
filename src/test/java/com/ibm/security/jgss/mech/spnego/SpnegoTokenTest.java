/*
 * Encodes a MechTypeList of the krb5 and SPNEGO mechanism OIDs, compares it with DER written out
 * by hand and parses it back, round-trips a TargNegToken with all four fields set, and checks that
 * parsing refuses an unexpected context tag.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.Test;

/**
 * SPNEGO MechTypeList and NegTokenTarg encoding and parsing.
 */
public class SpnegoTokenTest {
    private static final String KRB5 = "1.2.840.113554.1.2.2";
    private static final String SPNEGO = "1.3.6.1.5.5.2";

    @Test
    public void mechTypeListIsDerAndRoundTrips() throws Exception {
        byte[] encoded = new MechTypeList(new String[] {KRB5, SPNEGO}).encode();
        // X.690: SEQUENCE { OID 1.2.840.113554.1.2.2, OID 1.3.6.1.5.5.2 }
        byte[] der = {0x30, 0x13,
                0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02,
                0x06, 0x06, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x02};
        // Length 0x13 = 19 is 11 + 8 for the two OIDs; 0x2a = 42 is 1.2, 0x2b = 43 is 1.3, and
        // 0x86 0x48 is 840.
        assertArrayEquals(der, encoded);
        Oid[] parsed = new MechTypeList(new DerInputStream(encoded)).getMechTypes();
        assertArrayEquals(new Oid[] {new Oid(KRB5), new Oid(SPNEGO)}, parsed);
    }

    @Test
    public void negTokenTargRoundTripsAllFields() throws Exception {
        byte[] response = {1, 2, 3};
        byte[] mic = {9, 8};
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, new Oid(KRB5), response, mic).encode();
        TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE), parsed.getNegState());
        assertEquals(new Oid(KRB5), parsed.getSupportedMech());
        assertArrayEquals(response, parsed.getResponseToken());
        assertArrayEquals(mic, parsed.getMechListMIC());
    }

    /**
     * Context tag [4] comes after the [0] to [3] fields of a NegTokenTarg, so reading it must
     * throw IOException.
     */
    @Test(expected = IOException.class)
    public void negTokenTargRefusesUnknownField() throws Exception {
        // SEQUENCE { [4] { NULL } }
        new TargNegToken(new DerInputStream(new byte[] {0x30, 0x04, (byte) 0xa4, 0x02, 0x05, 0x00}));
    }
}
