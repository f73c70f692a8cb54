package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (KRB_AP_ERR_...), such as a failed integrity
 * check (31).
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
