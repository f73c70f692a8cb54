/*
 * Turns command-line arguments for a Kerberos tool into option fields: three tri-state ticket
 * flags, a credential cache name, keytab use and path, a prompt switch, a principal and a service
 * name. Option names, config keys and message keys are all entries of the strings table built in
 * the static initializer. When no principal is given and no keytab is requested,
 * resolveDefaultPrincipal reads the principal from a credentials cache file. If that fails, it
 * builds one from a privileged lookup and the configured default realm. The no-argument
 * constructor skips parsing and only fills in the default cache and principal.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class Krb5ToolOptions
{
  public boolean realmFlag = false;

  /**
   * Each flag is tri-state: 0 when not given, 1 for one option and -1 for its opposite. A later
   * option overwrites an earlier one, so the last one given wins.
   */
  public short forwardable = 0;
  public short proxiable = 0;
  public short renewable = 0;
  public boolean cacheOnly = false;

  public KerberosTime startTime;
  public KerberosTime endTime;
  public String service;
  public String keytabName;

  public String credentialCache;
  private PrincipalName principal;
  public String realm;

  String serviceName;
  public boolean verbose;
  private boolean promptEnabled = true;
  private boolean useKeytab = false;
  private String keytabPath;

  /**
   * Lookup table that every option name, config key and message key in this class is indexed from.
   * It is built once, when the class loads.
   */
  private static final String[] strings;

  static {
      String[] masked = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "" };
      // Both arrays hold 54 entries, so entry i of masked decodes into str[i].
      String[] str = new String[54];
      for (int i = 0; i < str.length; i++) {
        str[i] = decode(masked[i]);
      }
      strings = str;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        // The key depends on the character's position modulo 5, so positions 0, 5, 10 and so on
        // share a key. For example, index 7 gives 7 % 5 = 2 and uses 57.
        switch (i % 5) {
          case 0:
            key = 7;
            break;
          case 1:
            key = 7;
            break;
          case 2:
            key = 57;
            break;
          case 3:
            key = 37;
            break;
          default:
            key = 103;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes equal decoded strings share one instance, but the comparisons in this
      // class still use equals.
      return new String(chars).intern();
  }

  public Krb5ToolOptions()
    throws RuntimeException, RealmException
  {
    // A default cache name is required here, and a null one raises a runtime exception. The
    // principal may still end up null if resolveDefaultPrincipal fails.
    this.credentialCache = FileCredentialsCache.getDefaultCacheName();
    if (this.credentialCache == null) {
      I18NException.throwRuntimeException(strings[4]);
    }

    this.principal = resolveDefaultPrincipal();
  }

  public Krb5ToolOptions(String[] args)
    throws KrbException, RuntimeException, IOException
  {
    String principalArg = null;

    // Arguments are checked in order. Anything that is not a recognized option becomes the
    // principal if it comes first and the service name if it comes second. A third such argument
    // is rejected.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(strings[47])) {
        this.forwardable = 1;
      } else if (args[i].equals(strings[30])) {
        this.forwardable = -1;
      } else if (args[i].equals(strings[31])) {
        this.renewable = 1;
      } else if (args[i].equals(strings[28])) {
        this.renewable = -1;
      } else if (args[i].equals(strings[41])) {
        this.proxiable = 1;
      } else if (args[i].equals(strings[48])) {
        this.proxiable = -1;
      } else if (args[i].equals(strings[50])) {
        if ((i + 1 < args.length) && (args[(i + 1)].startsWith(""))) {
          I18NException.throwIllegalArgumentException(strings[40]);
        } else if (i != args.length - 1) {
          // The next argument's first five characters must match a table entry, ignoring case.
          // Only the rest is kept, so a 12-character argument yields its last 7 characters.
          // Incrementing i consumes that value.
          if (!args[(i + 1)].substring(0, 5).equalsIgnoreCase(strings[34])) {
            I18NException.throwIllegalArgumentException(strings[42], new String[] { strings[52], strings[25] });
          }

          this.credentialCache = args[(i + 1)].substring(5);
          i++;
        } else {
          // Reached when the cache option is the last argument and has no value after it.
          I18NException.throwIllegalArgumentException(strings[29], new String[] { strings[46], strings[37] });
        }
      } else if (args[i].equals(strings[43])) {
        this.promptEnabled = false;
      } else if (args[i].equals(strings[39])) {
        this.useKeytab = true;
      } else if (args[i].equals(strings[36])) {
        // A second keytab path is rejected. Giving a path also turns keytab use on.
        if (this.keytabPath != null) {
          I18NException.throwIllegalArgumentException(strings[27], new String[] { strings[53] });
        } else if (i + 1 < args.length) {
          i++;
          this.keytabPath = args[i];
        } else {
          I18NException.throwIllegalArgumentException(strings[32], new String[] { strings[33] });
        }

        this.useKeytab = true;
      } else if (args[i].equalsIgnoreCase(strings[38])) {
        // The help option is matched ignoring case and exits the JVM with status 0, so later
        // arguments are never parsed.
        printUsage();
        System.exit(0);
      } else if (principalArg == null) {
        principalArg = args[i];

        try {
          this.principal = new PrincipalName(principalArg);
        } catch (Exception e) {
          I18NException.throwIllegalArgumentException(strings[44], new String[] { principalArg });
        }

        // A principal without a realm takes the default realm from the config. If the config has
        // none, the argument is rejected.
        if (this.principal.getRealm() == null) {
          String configRealm = Config.getInstance().getDefault(strings[35], strings[45]);

          if (configRealm != null) {
            this.principal.setRealm(configRealm);
          } else {
            I18NException.throwIllegalArgumentException(strings[26]);
          }
        }
      } else if (this.serviceName == null) {
        this.serviceName = args[i];
      } else {
        I18NException.throwIllegalArgumentException(strings[51]);
      }
    }

    // With keytab use and no principal argument, the principal deliberately stays null.
    if (this.principal == null)
    {
      if (!this.useKeytab)
        this.principal = resolveDefaultPrincipal();
    }

    // Only the cache option sets credentialCache in this constructor, so null here means none was
    // given.
    if (this.credentialCache == null) {
      this.credentialCache = FileCredentialsCache.getDefaultCacheName();
      if (this.credentialCache == null)
        I18NException.throwRuntimeException(strings[49]);
    }
  }

  public void setRealm(String realm)
    throws RealmException
  {
    this.realm = realm;
  }

  /**
   * An explicit realm set through setRealm takes precedence, then the principal's realm. With
   * neither, the result is null.
   */
  public String getRealm() {
    if (this.realm == null) {
      if (this.principal != null) {
        return this.principal.getRealmString();
      }
      return null;
    }

    return this.realm;
  }

  /**
   * Returns null right away if the default realm cannot be read from the config. IO and realm
   * errors while reading the cache are swallowed, and control falls through to the fallback below.
   */
  PrincipalName resolveDefaultPrincipal()
  {
    String defaultRealm;
    try
    {
      defaultRealm = Config.getInstance().getDefaultRealm();
    } catch (KrbException e) {
      return null;
    }

    String cachePath = null;
    try {
      cachePath = (String)AccessController.doPrivileged(new SystemPropertyGetter(this));

      // The length check keeps substring(0, 5) from throwing on a short path.
      if ((cachePath != null) && (cachePath.length() >= 5) && 
        (cachePath.substring(0, 5).equalsIgnoreCase(strings[0]))) {
        cachePath = cachePath.substring(5);
      }

      cachePath = canonicalFilePath(cachePath);

      if (cachePath != null) {
        // try-with-resources closes the stream even when a read throws.
        try (CCacheInputStream cacheStream = new CCacheInputStream(new FileInputStream(cachePath))) {
          int version = cacheStream.readVersion();

          // Only when the version read equals 1284 is a header read before the principal.
          if (version == 1284)
          {
            cacheStream.readHeader();
          }

          PrincipalName cachedPrincipal = cacheStream.readPrincipal();

          String cachedRealm = cachedPrincipal.getRealmString();
          // A cached principal without a realm gets the default realm. A cached realm that differs
          // from the default replaces the config's default realm instead, and a failure to do so
          // is ignored.
          if (cachedRealm == null)
            cachedPrincipal.setRealm(defaultRealm);
          else if (!cachedRealm.equals(defaultRealm)) {
            try {
              Config.getInstance().resetDefaultRealm(cachedRealm);
            } catch (KrbException ignored) {
            }
          }
          return cachedPrincipal;
        }
      }
    }
    catch (IOException e) {
    }
    catch (RealmException e) {
    }

    // Fallback path: the name comes from a second privileged action and is parsed with the default
    // realm filled in. The result is null when there is no default realm or parsing fails.
    String defaultName = (String)AccessController.doPrivileged(new SystemPropertyReader(this));

    if (Krb5Debug.on(Krb5Debug.TOOL)) {
      new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1]).out(Krb5Debug.TOOL, strings[3] + defaultName);
    }

    if (defaultRealm != null) {
      try {
        PrincipalName name = new PrincipalName(defaultName);

        if (name.getRealm() == null)
          name.setRealm(defaultRealm);
        return name;
      } catch (RealmException e) {
      }
    }
    return null;
  }

  /**
   * Returns the canonical path when the file exists or its parent is an existing directory. For
   * example, "/a/b/c" is kept when c is missing but /a/b is a directory. Any other case, or an
   * IOException, gives null.
   */
  String canonicalFilePath(String path)
  {
    if (path == null) return null;
    try
    {
      path = new File(path).getCanonicalPath();
      if ((!new File(path).exists()) && (!new File(new File(path).getParent()).isDirectory()))
      {
        return null;
      }
    }
    catch (IOException e)
    {
      return null;
    }

    return path;
  }

  /**
   * The usage text is two formatted resource strings, each filled with nine table entries, joined
   * together and printed to standard output.
   */
  void printUsage() {
    PropertyResource resources = PropertyResource.getGeneralInstance();
    String firstArgument = strings[20];
    String usage = resources.getFormattedString(strings[18], new String[] { 
      firstArgument, 
      strings[14], 
      strings[10], 
      strings[19], 
      strings[16], 
      strings[8], 
      strings[13], 
      strings[24], 
      strings[21] });

    usage = usage + resources.getFormattedString(strings[6], new String[] { 
      strings[12], strings[15], 
      strings[22], strings[5], 
      strings[9], strings[11], 
      strings[7], strings[23], 
      strings[17] });

    System.out.println(usage);
  }

  public boolean getPromptEnabled() {
    return this.promptEnabled;
  }

  public boolean getUseKeytab() {
    return this.useKeytab;
  }

  public String getKeytabPath() {
    return this.keytabPath;
  }

  /**
   * May be null when a keytab is used without a principal argument, or when default resolution
   * failed.
   */
  public PrincipalName getPrincipal() {
    return this.principal;
  }
}
