package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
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
        Realm crealm = null;
        Realm realm = null;
        DerValue cnameValue = null;
        DerValue snameValue = null;
        DerInputStream in = encoding.getData().getDerValue().getData();
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            DerValue v = field.getData().getDerValue();
            switch (field.getTag() & 0x1F) {
                case 2: cTime = new KerberosTime(v); break;
                case 3: cuSec = v.getInteger(); break;
                case 4: sTime = new KerberosTime(v); break;
                case 5: suSec = v.getInteger(); break;
                case 6: errorCode = v.getInteger(); break;
                case 7: crealm = new Realm(v); break;
                case 8: cnameValue = v; break;
                case 9: realm = new Realm(v); break;
                case 10: snameValue = v; break;
                case 11: eText = v.getGeneralString(); break;
                case 12: eData = v.getOctetString(); break;
                default: break;
            }
        }
        if (sTime == null || snameValue == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        cname = cnameValue == null ? null : new PrincipalName(cnameValue, crealm);
        sname = new PrincipalName(snameValue, realm);
        parseEData();
    }

    // e-data of a pre-authentication error is METHOD-DATA
    private void parseEData() {
        try {
            pa = eData == null ? null : PAData.parseSequence(new DerInputStream(eData));
        } catch (IOException | Asn1Exception e) {
            pa = null;
        }
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream body = new DerOutputStream();
        put(body, 0, int32(Krb5.PVNO));
        put(body, 1, int32(KRB_ERROR));
        if (cTime != null) {
            put(body, 2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            put(body, 3, int32(cuSec));
        }
        put(body, 4, sTime.asn1Encode());
        put(body, 5, int32(suSec == null ? 0 : suSec));
        put(body, 6, int32(errorCode));
        if (cname != null && cname.getRealm() != null) {
            put(body, 7, cname.getRealm().asn1Encode());
        }
        if (cname != null) {
            put(body, 8, cname.asn1Encode());
        }
        put(body, 9, sname.getRealm().asn1Encode());
        put(body, 10, sname.asn1Encode());
        if (eText != null) {
            DerOutputStream t = new DerOutputStream();
            t.putGeneralString(eText);
            put(body, 11, t.toByteArray());
        }
        if (eData != null) {
            DerOutputStream d = new DerOutputStream();
            d.putOctetString(eData);
            put(body, 12, d.toByteArray());
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) KRB_ERROR), seq);
        return out.toByteArray();
    }

    private static void put(DerOutputStream out, int n, byte[] encoded) {
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoded);
    }

    private static byte[] int32(int value) {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(value);
        return out.toByteArray();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public KerberosTime getClientTime() {
        return cTime;
    }

    public KerberosTime getServerTime() {
        return sTime;
    }

    public PrincipalName getClientPrincipal() {
        return cname;
    }

    public PrincipalName getServerPrincipal() {
        return sname;
    }

    public String getErrorString() {
        return eText;
    }

    public byte[] getEData() {
        return eData == null ? null : eData.clone();
    }

    /** The pre-authentication data of the e-data, or null. */
    public PAData[] getPA() {
        return pa;
    }

    /** The etype the KDC offers in the e-data's ETYPE-INFO2, else ETYPE-INFO; 0 if none. */
    public int getEType() {
        try {
            return PAData.getPreferredEType(pa);
        } catch (IOException e) {
            return 0;
        }
    }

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
        return Objects.hash(errorCode, sTime, sname, eText) * 31 + Arrays.hashCode(eData);
    }
}
