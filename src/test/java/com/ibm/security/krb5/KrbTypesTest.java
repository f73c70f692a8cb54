/*
 * Checks KrbException's message and equality, and a KRB-ERROR that round-trips through its DER
 * encoding. It also checks the salt and string-to-key hints the error carries in PA-ETYPE-INFO2,
 * plus principal name encoding, parsing and the default realm and salt. Two helpers build the hint
 * by hand with DerOutputStream: etypeInfo2Entry encodes one entry, and etypeInfo2 wraps two
 * entries in a single PAData. The KRB-ERROR test also places that PAData in the error's e-data.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Kerberos errors, KRB-ERROR and its pre-authentication hints, principal names.
 */
public class KrbTypesTest {

    // ETYPE-INFO2-ENTRY ::= SEQUENCE { etype [0], salt [1] OPTIONAL, s2kparams [2] OPTIONAL }
    private static byte[] etypeInfo2Entry(int etype, String salt, byte[] params) throws Exception {
        // Each field is encoded into its own stream and written into body under context tags [0],
        // [1] and [2]. v is replaced before each field because writing it copies all its bytes, so
        // reusing it would carry earlier fields into the next one.
        DerOutputStream body = new DerOutputStream();
        DerOutputStream v = new DerOutputStream();
        v.putInteger(etype);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), v);
        v = new DerOutputStream();
        v.putGeneralString(salt);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), v);
        // s2kparams is optional: a null params leaves the entry with only etype and salt.
        if (params != null) {
            v = new DerOutputStream();
            v.putOctetString(params);
            body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), v);
        }
        // The tagged fields go inside an outer SEQUENCE, which gives the complete entry.
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }

    private static PAData[] etypeInfo2() throws Exception {
        DerOutputStream seq = new DerOutputStream();
        // Entry order matters to the tests below: the etype 18 entry comes first and has params,
        // while the 17 entry has none.
        seq.putSequence(new DerValue[] {new DerValue(etypeInfo2Entry(18, "SALT18", new byte[] {0, 0, 16, 0})),
            new DerValue(etypeInfo2Entry(17, "SALT17", null))});
        return new PAData[] {new PAData(PAData.PA_ETYPE_INFO2, seq.toByteArray())};
    }

    @Test
    public void krbExceptionCarriesTextAndError() throws Exception {
        // The message comes from the exception resources keyed by the error's name, so code 24
        // reads KDC_ERR_PREAUTH_FAILED's text.
        assertEquals(PropertyResource.getExceptionInstance().getString("KDC_ERR_PREAUTH_FAILED"),
                new KrbException(24).getMessage());
        KRBError error = new KRBError(null, null, new KerberosTime(1000L), 0, 25, null,
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), null, null);
        KrbException e = new KrbException(25, error);
        assertSame(error, e.getError());
        // Equality and hashCode follow both the code and the error: the same pair is equal, while
        // a different code is not.
        assertEquals(e, new KrbException(25, error));
        assertEquals(e.hashCode(), new KrbException(25, error).hashCode());
        assertNotEquals(e, new KrbException(24, error));
    }

    @Test
    public void krbErrorRoundTripAndPreauthHints() throws Exception {
        PAData[] pa = etypeInfo2();
        DerOutputStream eData = new DerOutputStream();
        // The e-data is a SEQUENCE holding the encoded PAData.
        eData.putSequence(new DerValue[] {new DerValue(pa[0].asn1Encode())});
        KRBError sent = new KRBError(new KerberosTime(5000L), 7, new KerberosTime(9000L), 3, 25,
                new PrincipalName("alice@EXAMPLE.COM"), new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"),
                "needs preauth", eData.toByteArray());
        KRBError got = new KRBError(sent.asn1Encode());
        // Decoding the encoding must give an equal error that re-encodes to the same bytes.
        // getEType reports 18, the enctype of the hint's first entry.
        assertEquals(sent, got);
        assertArrayEquals(sent.asn1Encode(), got.asn1Encode());
        assertEquals(18, got.getEType());

        // getSaltAndParams picks the entry for the requested enctype. For 17 it gives salt SALT17
        // and no params; for 18 it gives that entry's params. For 16, which is absent, it gives a
        // null salt.
        PAData.SaltAndParams snp = PAData.getSaltAndParams(17, got.getPA());
        assertEquals("SALT17", snp.salt);
        assertNull(snp.params);
        assertArrayEquals(new byte[] {0, 0, 16, 0}, PAData.getSaltAndParams(18, pa).params);
        assertNull(PAData.getSaltAndParams(16, pa).salt);
    }

    @Test
    public void principalNames() throws Exception {
        PrincipalName host = new PrincipalName("host/kdc.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_HST);
        // The DER form of a name carries the name type and components, while the realm is passed
        // separately to the parsing constructor.
        PrincipalName parsed = new PrincipalName(new DerValue(host.asn1Encode()), host.getRealm());
        assertArrayEquals(new String[] {"host", "kdc.example.com"}, parsed.getNameStrings());
        assertEquals(PrincipalName.KRB_NT_SRV_HST, parsed.getNameType());
        assertEquals("host/kdc.example.com@EXAMPLE.COM", parsed.toString());

        // A temporary krb5.conf holding only a default_realm makes a realm-less name take
        // TEST.REALM. The finally block restores the property and deletes the file, so later tests
        // see the project's KDC again.
        File conf = File.createTempFile("krb5", ".conf");
        Files.write(conf.toPath(), "[libdefaults]\n  default_realm = TEST.REALM\n".getBytes());
        String saved = System.getProperty("java.security.krb5.conf");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        try {
            PrincipalName alice = new PrincipalName("alice");
            assertEquals("TEST.REALM", alice.getRealmString());
            // The default salt is the realm followed by the components with no separator:
            // TEST.REALM then alice.
            assertEquals("TEST.REALMalice", alice.getSalt());
        } finally {
            System.setProperty("java.security.krb5.conf", saved);
            conf.delete();
        }
    }
}
