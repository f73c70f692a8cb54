/*
 * Runs kinit in a single pass: it parses the arguments, builds an AS request from a keytab or a
 * typed password, sets the forwardable, proxiable and renewable flags and an optional target
 * service, sends the request with action, and writes the credentials into a newly created cache.
 * Any exception prints a message and ends the process with status 1.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.InputStreamReader;

import javax.security.auth.kerberos.KeyTab;

/**
 * The kinit command: gets a ticket from the KDC with a password (or a keytab)
 * and stores it in the credentials cache.
 */
public class Kinit {

    public static void main(String[] args) {
        try {
            Krb5ToolOptions options = new Krb5ToolOptions(args);
            PrincipalName principal = options.getPrincipal();
            KrbAsReqBuilder builder;
            if (options.getUseKeytab()) {
                // With no keytab path the default keytab is used.
                builder = new KrbAsReqBuilder(principal, options.getKeytabPath() == null ? KeyTab.getInstance()
                        : KeyTab.getInstance(new File(options.getKeytabPath())));
            } else {
                Console console = System.console();
                // Without a console, for example when input is piped in, the password is one line
                // read from standard input; if input has ended, readLine gives null and
                // toCharArray throws into the general catch.
                char[] password = console != null ? console.readPassword("Password for %s: ", principal)
                        : new BufferedReader(new InputStreamReader(System.in)).readLine().toCharArray();
                builder = new KrbAsReqBuilder(principal, password);
            }
            KDCOptions kdcOptions = new KDCOptions();
            // A flag is set only when its option field equals 1; any other value clears it.
            kdcOptions.set(KDCOptions.FORWARDABLE, options.forwardable == 1);
            kdcOptions.set(KDCOptions.PROXIABLE, options.proxiable == 1);
            kdcOptions.set(KDCOptions.RENEWABLE, options.renewable == 1);
            builder.setOptions(kdcOptions);
            if (options.serviceName != null) {
                builder.setTarget(new PrincipalName(options.serviceName));
            }
            builder.action();
            // The cache is created only after action returned, so a failed request never reaches
            // it.
            CredentialsCache cache = CredentialsCache.create(principal, options.credentialCache);
            cache.addCredential(builder.getCCreds());
            cache.save();
            System.out.println("New ticket is stored in cache file " + options.credentialCache);
        } catch (KrbException e) {
            // Kerberos errors print only their message, other exceptions their toString; both exit
            // with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }
}
