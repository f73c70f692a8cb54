/*
 * Holds a Kerberos error message, decoding it from DER or building it from fields, and encodes it
 * back with asn1Encode. Both constructors end in parseEData, which reads the e-data as
 * pre-authentication data, so getPA and getEType answer from the pa array rather than from the raw
 * bytes. equals and hashCode compare the decoded fields, not the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE { pvno [0], msg-type [1],
 * ctime [2] OPTIONAL, cusec [3] OPTIONAL, stime [4], susec [5],
 * error-code [6], crealm [7] OPTIONAL, cname [8] OPTIONAL, realm [9],
 * sname [10], e-text [11] OPTIONAL, e-data [12] OPTIONAL } (RFC 4120 5.9.1).
 */
public class KRBError {
    public static final int KRB_ERROR = 30;

    private KerberosTime cTime;
    private Integer cuSec;
    private KerberosTime sTime;
    private Integer suSec;
    private int errorCode;
    private PrincipalName cname;
    private PrincipalName sname;
    private String eText;
    private byte[] eData;
    /**
     * Decoded e-data; null when there is no e-data or when it does not parse as a sequence of
     * PA-DATA.
     */
    private PAData[] pa;

    public KRBError(KerberosTime cTime, Integer cuSec, KerberosTime sTime, Integer suSec, int errorCode,
            PrincipalName cname, PrincipalName sname, String eText, byte[] eData) {
        this.cTime = cTime;
        this.cuSec = cuSec;
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.cname = cname;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
        parseEData();
    }

    public KRBError(byte[] encoding) throws IOException, KrbException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue encoding) throws IOException, KrbException {
        if (!encoding.isApplication((byte) KRB_ERROR)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The array is indexed by context tag, so f[n] holds field [n] or null when it is absent;
        // only stime, error-code, realm and sname are required here.
        DerValue[] f = encoding.getData().getDerValue().getExplicitFields(13);
        if (f[4] == null || f[6] == null || f[9] == null || f[10] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        cTime = f[2] == null ? null : new KerberosTime(f[2]);
        cuSec = f[3] == null ? null : f[3].getInteger();
        sTime = new KerberosTime(f[4]);
        suSec = f[5] == null ? null : f[5].getInteger();
        errorCode = f[6].getInteger();
        // The client realm comes from crealm when it is given; a cname without a crealm gets a
        // null realm.
        cname = f[8] == null ? null : new PrincipalName(f[8], f[7] == null ? null : new Realm(f[7]));
        sname = new PrincipalName(f[10], new Realm(f[9]));
        eText = f[11] == null ? null : f[11].getGeneralString();
        eData = f[12] == null ? null : f[12].getOctetString();
        parseEData();
    }

    // e-data of a pre-authentication error is METHOD-DATA
    private void parseEData() {
        // Parse failures are swallowed so that an error with free-form e-data still decodes;
        // getEType then finds no pa and returns 0.
        try {
            pa = eData == null ? null : PAData.parseSequence(new DerValue(eData));
        } catch (IOException | Asn1Exception e) {
            pa = null;
        }
    }

    public byte[] asn1Encode() {
        DerOutputStream body = APReq.header(KRB_ERROR);
        if (cTime != null) {
            body.putExplicit(2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            body.putExplicit(3, new DerOutputStream().putInteger(cuSec));
        }
        // Fields are written in ascending tag order, as a DER sequence needs; susec is not
        // optional in the message, so a null suSec is sent as 0.
        body.putExplicit(4, sTime.asn1Encode())
                .putExplicit(5, new DerOutputStream().putInteger(suSec == null ? 0 : suSec))
                .putExplicit(6, new DerOutputStream().putInteger(errorCode));
        // crealm is written only for a cname that carries a realm, which mirrors how the decoding
        // constructor attaches it.
        if (cname != null && cname.getRealm() != null) {
            body.putExplicit(7, cname.getRealm().asn1Encode());
        }
        if (cname != null) {
            body.putExplicit(8, cname.asn1Encode());
        }
        body.putExplicit(9, sname.getRealm().asn1Encode()).putExplicit(10, sname.asn1Encode());
        if (eText != null) {
            body.putExplicit(11, new DerOutputStream().putGeneralString(eText));
        }
        if (eData != null) {
            body.putExplicit(12, new DerOutputStream().putOctetString(eData));
        }
        return body.toApplication(KRB_ERROR);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The pre-authentication data of the e-data, or null. */
    public PAData[] getPA() {
        return pa;
    }

    /** The etype the KDC offers in the e-data's ETYPE-INFO2, else ETYPE-INFO; 0 if none. */
    public int getEType() {
        // An ETYPE-INFO2 or ETYPE-INFO entry whose encoding is malformed makes the lookup throw;
        // that case is reported as 0, the same as no offer.
        try {
            return PAData.getPreferredEType(pa);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * cuSec and suSec are left out of the comparison, and times compare by whole seconds through
     * KerberosTime.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KRBError)) {
            return false;
        }
        KRBError e = (KRBError) o;
        return errorCode == e.errorCode && Objects.equals(cTime, e.cTime) && Objects.equals(sTime, e.sTime)
                && Objects.equals(cname, e.cname) && Objects.equals(sname, e.sname)
                && Objects.equals(eText, e.eText) && Arrays.equals(eData, e.eData);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal errors get equal hashes.
        return Objects.hash(errorCode, sTime, sname, eText) * 31 + Arrays.hashCode(eData);
    }
}
