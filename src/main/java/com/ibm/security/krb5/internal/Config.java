package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read from the krb5.conf file that the system
 * property java.security.krb5.conf names, else from /etc/krb5.conf. Sections
 * hold name = value lines; a realm of [realms] holds a { } block.
 */
public class Config {
    private static Config instance;

    private final String fileName;
    // section -> name -> values; a realm's block is the section "realms.REALM"
    private final Map<String, Map<String, List<String>>> sections = new HashMap<>();
    private String defaultRealm;

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            String section = "";
            String block = null;
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    block = null;
                } else if (line.startsWith("}")) {
                    block = null;
                } else if (line.indexOf('=') > 0) {
                    String name = line.substring(0, line.indexOf('=')).trim();
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (value.equals("{")) {
                        block = section + "." + name;
                    } else {
                        sections.computeIfAbsent(block != null ? block : section, k -> new HashMap<>())
                                .computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (IOException e) {
            new Krb5Debug().out(Krb5Debug.CONFIG, e.toString());
        }
        defaultRealm = getDefault("default_realm", "libdefaults");
    }

    /** The configuration of the file now named; read again when the name changes. */
    public static synchronized Config getInstance() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        if (instance == null || !instance.fileName.equals(name)) {
            instance = new Config(name);
        }
        return instance;
    }

    /** The first value of name in the section, or null. */
    public String getDefault(String name, String section) {
        List<String> values = getAll(name, section);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<String> getAll(String name, String section) {
        Map<String, List<String>> s = sections.get(section);
        List<String> values = s == null ? null : s.get(name);
        return values == null ? new ArrayList<>() : values;
    }

    public String getDefaultRealm() throws KrbException {
        if (defaultRealm == null) {
            throw new RealmException(Krb5.REALM_NULL);
        }
        return defaultRealm;
    }

    public void resetDefaultRealm(String realm) throws KrbException {
        defaultRealm = realm;
    }

    /** Whether tickets carry addresses: libdefaults noaddresses, true by default. */
    public boolean useAddresses() {
        return "false".equalsIgnoreCase(getDefault("noaddresses", "libdefaults"));
    }

    /** The KDCs of the realm, as host or host:port. */
    public String[] getKDCList(String realm) {
        return getAll("kdc", "realms." + realm).toArray(new String[0]);
    }
}
