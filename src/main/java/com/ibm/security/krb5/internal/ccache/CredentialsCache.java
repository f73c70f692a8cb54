package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;
import java.util.Vector;

/**
 * A credentials cache: the client principal and its credentials, kept in the
 * cache file it was opened or created from.
 */
public abstract class CredentialsCache implements CredentialsCacheInterface {
    String cacheFile;
    PrincipalName principal;
    Realm realm;
    Vector<Credentials2> credentials = new Vector<>();
    int fileVersion;

    /** A new, empty cache for the principal in the file, or the default file when cache is null; null if it can't be made. */
    public static CredentialsCache create(PrincipalName principal, String cache) {
        return cache == null ? FileCredentialsCache.loadWithDefaultName(principal)
                : FileCredentialsCache.loadFromFile(principal, cache);
    }

    /** Reads the version, the default principal and the credentials of a cache file. */
    void readFrom(CCacheInputStream in) throws IOException, KrbException {
        fileVersion = in.readVersion();
        if (fileVersion == 0x0504) {
            in.readHeader();
        }
        principal = in.readPrincipal();
        realm = principal.getRealm();
        while (in.available() > 0) {
            Credentials2 c = in.readCredentials();
            if (c != null) {
                credentials.addElement(c);
            }
        }
    }
}
