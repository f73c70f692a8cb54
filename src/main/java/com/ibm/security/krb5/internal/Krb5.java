/*
 * Collects the Kerberos protocol version, the error codes this package raises or reads, and a map
 * from each code to the name used as its message key. The 900s are ASN.1 decoding codes, such as
 * the ones that KRBError, KerberosTime and Ticket throw for a wrong tag or a missing field.
 */
package com.ibm.security.krb5.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Kerberos protocol numbers and the keys of the texts of its error codes.
 */
public class Krb5 {
    public static final int PVNO = 5;

    public static final int KDC_ERR_C_PRINCIPAL_UNKNOWN = 6;
    public static final int KDC_ERR_S_PRINCIPAL_UNKNOWN = 7;
    public static final int KDC_ERR_ETYPE_NOSUPP = 14;
    public static final int KDC_ERR_PREAUTH_FAILED = 24;
    public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    public static final int KRB_AP_ERR_BAD_INTEGRITY = 31;
    public static final int KRB_AP_ERR_MODIFIED = 41;
    public static final int KRB_AP_ERR_INAPP_CKSUM = 50;
    public static final int KRB_ERR_GENERIC = 60;
    public static final int KRB_AP_ERR_REQ_OPTIONS = 101;
    public static final int REALM_NULL = 601;
    public static final int ASN1_BAD_TIMEFORMAT = 900;
    public static final int ASN1_MISSING_FIELD = 901;
    public static final int ASN1_MISPLACED_FIELD = 902;
    public static final int ASN1_TYPE_MISMATCH = 903;
    public static final int ASN1_BAD_ID = 906;

    /**
     * Filled once by the static block and only read afterwards; each key is the constant's own
     * name, so adding a code means adding both the constant and its entry here.
     */
    private static final Map<Integer, String> errorKeys = new HashMap<>();

    static {
        errorKeys.put(KDC_ERR_C_PRINCIPAL_UNKNOWN, "KDC_ERR_C_PRINCIPAL_UNKNOWN");
        errorKeys.put(KDC_ERR_S_PRINCIPAL_UNKNOWN, "KDC_ERR_S_PRINCIPAL_UNKNOWN");
        errorKeys.put(KDC_ERR_ETYPE_NOSUPP, "KDC_ERR_ETYPE_NOSUPP");
        errorKeys.put(KDC_ERR_PREAUTH_FAILED, "KDC_ERR_PREAUTH_FAILED");
        errorKeys.put(KDC_ERR_PREAUTH_REQUIRED, "KDC_ERR_PREAUTH_REQUIRED");
        errorKeys.put(KRB_AP_ERR_BAD_INTEGRITY, "KRB_AP_ERR_BAD_INTEGRITY");
        errorKeys.put(KRB_AP_ERR_MODIFIED, "KRB_AP_ERR_MODIFIED");
        errorKeys.put(KRB_AP_ERR_INAPP_CKSUM, "KRB_AP_ERR_INAPP_CKSUM");
        errorKeys.put(KRB_ERR_GENERIC, "KRB_ERR_GENERIC");
        errorKeys.put(KRB_AP_ERR_REQ_OPTIONS, "KRB_AP_ERR_REQ_OPTIONS");
        errorKeys.put(REALM_NULL, "REALM_NULL");
        errorKeys.put(ASN1_BAD_TIMEFORMAT, "ASN1_BAD_TIMEFORMAT");
        errorKeys.put(ASN1_MISSING_FIELD, "ASN1_MISSING_FIELD");
        errorKeys.put(ASN1_MISPLACED_FIELD, "ASN1_MISPLACED_FIELD");
        errorKeys.put(ASN1_TYPE_MISMATCH, "ASN1_TYPE_MISMATCH");
        errorKeys.put(ASN1_BAD_ID, "ASN1_BAD_ID");
    }

    /** The exception bundle's key for the code's text; null for an unknown code. */
    public static String getErrorMessageKey(int code) {
        // The int is boxed for the lookup; a code with no entry, such as 1, gives null, so callers
        // must handle a missing key.
        return errorKeys.get(code);
    }
}
