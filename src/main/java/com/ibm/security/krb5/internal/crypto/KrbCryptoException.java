package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 1L;

    /** A literal message (literal true) or the key of its text. */
    public KrbCryptoException(String msg, boolean literal) {
        super(msg, literal);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(key, args);
    }
}
