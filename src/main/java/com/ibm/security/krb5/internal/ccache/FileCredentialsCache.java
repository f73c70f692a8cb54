package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File based credentials cache.
 */
public class FileCredentialsCache extends CredentialsCache implements CredentialsCacheInterface {
    static private final String strings[];

    // The strings are stored masked and unmasked when the class is loaded.
    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "" };
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            strings[i] = unmask(masked[i]);
        }
    }

    static private final int versions[] = { 1, 2, 3, 4 };

    private static String unmask(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskAt(i));
        }
        return new String(chars).intern();
    }

    private static int maskAt(int i) {
        switch (i % 5) {
            case 0:
                return 40;
            case 1:
                return 57;
            case 2:
                return 9;
            case 3:
                return 109;
            default:
                return 71;
        }
    }

    private FileCredentialsCache() {
    }

    /**
     * Obtains the Kerberos Credentials cache.
     *
     * @param principal the client principal.
     * @param cache     the filename of the cache. If <code>null</code>, the default
     *                  cache is used.
     * @return the prepared FileCredentialsCache, <code>null</code> if none found.
     */
    static public FileCredentialsCache load(PrincipalName principal,
                                            String cache) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            if (cache == null) {
                fcc.cacheFile = getDefaultCacheName();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(strings[6] +
                            Thread.currentThread().getName() +
                            strings[5]).out(Krb5Debug.CCACHE, strings[4] + fcc.cacheFile);
                }

            } else
                fcc.cacheFile = canonicalPath(cache);

            if (fcc.cacheFile != null) {
                File file = new File(fcc.cacheFile);
                if (!file.exists()) return null;
            } else
                return null;

            if (principal != null) {
                fcc.principal = principal;
                fcc.realm = principal.getRealm();
            }
            try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(fcc.cacheFile))) {
                fcc.readFrom(cis);
            }
            return fcc;

        } catch (IOException e) {
            System.out.println(e);
        } catch (KrbException e) {
            System.out.println(e);
        }
        return null;
    }

    /**
     * Obtains the default Kerberos credentials cache.
     */
    static public FileCredentialsCache loadDefault() {
        return load(null, null);
    }

    /**
     * Creates a new Kerberos credentials cache file with the given name.
     * Return <code>null</code> if the name is illegal or the cache
     * can not be created.
     *
     * @param pr    The client principal
     * @param cache the filename of the cache.
     */

    static FileCredentialsCache loadFromFile(PrincipalName pr, String cache) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            fcc.cacheFile = canonicalPath(cache);
            if (fcc.cacheFile == null) return null;

            fcc.createFile(pr, fcc.cacheFile);
            return fcc;
        } catch (IOException ioe) {
            return null;
        } catch (KrbException ke) {
            return null;
        }
    }

    /**
     * Obtains the Kerberos credentials cache with default name.
     * Return <code>null</code> if can not create new cache file.
     *
     * @param pr The client principal
     */

    static FileCredentialsCache loadWithDefaultName(PrincipalName pr) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();

            fcc.cacheFile = FileCredentialsCache.getDefaultCacheName();
            fcc.createFile(pr, fcc.cacheFile);
            return fcc;

        } catch (IOException ioe) {
            return null;
        } catch (KrbException ke) {
            return null;
        }
    }

    boolean fileExists(String cache) {
        File file = new File(cache);
        if (file.exists())
            return true;
        else
            return false;
    }

    synchronized void createFile(PrincipalName pr, String cache)
            throws IOException, KrbException {
        principal = pr;
        realm = pr.getRealm();
        String version;
        int v = -1;
        try {
            version = Config.getInstance().getDefault(strings[13], strings[12]);
            if (version != null) {
                v = Integer.parseInt(version);
                if (v < versions[0] || v > versions[versions.length - 1]) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(strings[17] +
                                Thread.currentThread().getName() +
                                strings[15]).out(Krb5Debug.CCACHE, strings[20] + v);
                    }
                    v = -1;
                }
            }
        } catch (Exception e) {
            v = -1;
        }

        if (v == -1) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[21] +
                        Thread.currentThread().getName() +
                        strings[22]).out(Krb5Debug.CCACHE, strings[14]);
            }
            // default version
            fileVersion = 0x0503;
        } else {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[19] +
                        Thread.currentThread().getName() +
                        strings[18]).out(Krb5Debug.CCACHE, strings[16] + v);
            }
            fileVersion = 0x0500 + v;
        }
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cache), fileVersion)) {
            cos.writePrincipal(principal);
        }
        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(cache))) {
            readFrom(cis);
        }
    }

    /**
     * Update the Cache with the incoming cred, if the cred appears
     * later than the one in the cache, then the new one will replace the
     * old one.
     *
     * @param c the Cred to be added.
     */
    @Override
    public void addCredential(Credentials2 c) {
        if (credentials.isEmpty()) {
            credentials.addElement(c);
        } else {
            boolean dup = false;
            for (int i = 0; i < credentials.size(); i++) {
                Credentials2 cp = credentials.elementAt(i);
                if (namesEqual(c.credentialsName.getNameStrings(),
                        cp.credentialsName.getNameStrings()) &&
                        c.credentialsName.getRealmString().
                                equalsIgnoreCase(cp.credentialsName.getRealmString())) {
                    if (c.endTime.getTime() >= cp.endTime.getTime()) {
                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                            new Krb5Debug(strings[28] +
                                    Thread.currentThread().getName() +
                                    strings[23]).out(Krb5Debug.CCACHE, strings[25]);
                        }
                        credentials.removeElementAt(i--);
                    } else
                        dup = true;
                }
            }
            if (!dup) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(strings[26] +
                            Thread.currentThread().getName() +
                            strings[24]).out(Krb5Debug.CCACHE, strings[27]);
                }
                credentials.addElement(c);
            }
        }
    }


    /**
     * Retrieves the Kerberos client principal.
     */
    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Takes a snapshot of the current file credentials cache and write it
     * as the format of the specified cache version.
     *
     */
    @Override
    public synchronized void save()
            throws IOException, Asn1Exception {
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cacheFile), fileVersion)) {
            cos.writePrincipal(principal);
            Credentials2[] creds = null;
            if ((creds = getCredentials()) != null) {
                try {
                    for (int i = 0; i < creds.length; i++) {
                        cos.writeCredentials(creds[i]);
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Compares if the two PrincipalName equals.
     *
     * @param names      the name components of PrincipalName #1.
     * @param otherNames the name components of PrincipalName #2.
     * @return True if they are equal, ignoring case.
     */
    boolean namesEqual(String names[], String otherNames[]) {
        if (names.length != otherNames.length)
            return false;
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equalsIgnoreCase(otherNames[i]))
                return false;
        }
        return true;
    }

    /**
     * Returns all the credentials of the current client.
     */
    @Override
    public Credentials2[] getCredentials() {
        if (credentials.isEmpty())
            return null;
        Credentials2 acreds[] = new Credentials2[credentials.size()];
        for (int i = 0; i < credentials.size(); i++)
            acreds[i] = credentials.elementAt(i);
        return acreds;
    }

    /**
     * Retrieves a credential from the cache.
     */
    @Override
    public Credentials2 findCredential(LoginOptions options, PrincipalName principal, Realm realm) {
        if (options == null) {
            return findCredential(principal, realm);
        }
        Credentials2[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++) {
            if (principal.match((creds[i]).credentialsName) &&
                    realm.toString().equals(creds[i].server.toString())) {
                if (!creds[i].flags.match(options))
                    continue;
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Retrieves a credential from the cache.
     */
    @Override
    public Credentials2 findCredential(PrincipalName principal, Realm realm) {
        Credentials2[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = 0; i < creds.length; i++) {
            if (principal.match((creds[i]).credentialsName) &&
                    realm.toString().equals(creds[i].server.toString()))
                return creds[i];
        }
        return null;
    }

    /**
     * Searches the cache from the newest entry for a credential whose name
     * has the expected prefix and whose second name component matches
     * its server.
     */
    @Override
    public Credentials2 findTgt() {
        Credentials2[] creds = getCredentials();
        if (creds == null)
            return null;
        for (int i = (creds.length - 1); i >= 0; i--) {
            if (creds[i].credentialsName.toString().startsWith(strings[7])) {
                String[] nameStrings = creds[i].credentialsName.getNameStrings();
                if (nameStrings[1].equals(creds[i].server.toString()))
                    return creds[i];
            }
        }
        return null;
    }

    /**
     * Clears the cache contents and, depending on a privileged lookup,
     * deletes the cache file.
     */
    @Override
    public void destroy() {
        credentials = null;
        principal = null;
        realm = null;
        String file = java.security.AccessController.doPrivileged
                (new DestroyFileAction(this));
        if (file != null && file.startsWith(strings[2])) {
            File f = new File(cacheFile);
            if (f.exists()) {
                f.delete();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(strings[0] +
                            Thread.currentThread().getName() +
                            strings[1]).out(Krb5Debug.CCACHE, strings[3] + cacheFile);
                }
            }
        }
    }

    public static String getDefaultCacheName() {
        String name = strings[10];
        String userName;
        String home;
        String cache = null;

        cache = java.security.AccessController.doPrivileged
                (new DefaultCacheNameAction());
        if (cache != null)
            cache = canonicalPath(cache);

        if (cache == null) {
            // Fall back to a file in the user's home directory,
            // or in the temp directory if there is no home directory

            userName = java.security.AccessController.doPrivileged
                    (new UserNameAction());

            home = java.security.AccessController.doPrivileged
                    (new UserHomeAction());

            if (home == null)
                home = java.security.AccessController.doPrivileged
                        (new TempDirAction());
            if (userName != null)
                cache = home + File.separator + name + "" + userName;
            else
                cache = home + File.separator + name;
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[9] +
                    Thread.currentThread().getName() +
                    strings[11]).out(Krb5Debug.CCACHE, strings[8] + cache);
        }
        return cache;
    }

    static String canonicalPath(String path) {
        String newPath = null;
        if (path == null) return null;
        try {
            newPath = (new File(path)).getCanonicalPath();
            File tmp = new File(newPath);
            if (!tmp.exists()) {
                File parent = new File(tmp.getParent());
                if (!parent.isDirectory()) {
                    return null;
                }
            }
        } catch (IOException ioe) {
            return null;
        }
        return newPath;
    }
}
