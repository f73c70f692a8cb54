/*
 * Declares the operations of a credentials cache: adding and listing Credentials2 entries, naming
 * the principal, saving, destroying, and three lookups, one by principal and realm, one that also
 * takes LoginOptions, and one for a TGT.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;

/**
 * What a credentials cache does: hold, find, save and destroy credentials.
 */
public interface CredentialsCacheInterface {
    void addCredential(Credentials2 c);

    PrincipalName getPrincipal();

    void save() throws IOException, Asn1Exception;

    Credentials2[] getCredentials();

    Credentials2 findCredential(LoginOptions options, PrincipalName principal, Realm realm);

    Credentials2 findCredential(PrincipalName principal, Realm realm);

    Credentials2 findTgt();

    void destroy();
}
