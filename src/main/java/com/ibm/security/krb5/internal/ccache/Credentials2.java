/*
 * Carries one credential between the cache streams and the rest of the code:
 * CCacheInputStream.readCredentials fills its package-private fields,
 * CCacheOutputStream.writeCredentials writes them out, and the public constructor builds one from
 * KDC credentials.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential as the credentials cache holds it: credentialsName is the
 * service principal and server its realm.
 */
public class Credentials2 {
    PrincipalName clientName;
    PrincipalName credentialsName;
    Realm server;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean isEncInSKey;
    TicketFlags flags;
    HostAddresses addresses;
    Ticket ticket;
    Ticket secondTicket;

    /**
     * Left empty for CCacheInputStream, which assigns every field itself.
     */
    Credentials2() {
    }

    /** The cache's form of credentials from the KDC. */
    public Credentials2(Credentials creds) {
        // isEncInSKey and secondTicket are not set here, so they stay false and null, and the
        // writer stores a 0 byte and an empty second ticket.
        clientName = creds.getClient();
        credentialsName = creds.getServer();
        server = creds.getServer().getRealm();
        key = creds.getSessionKey();
        authTime = creds.getAuthTime();
        startTime = creds.getStartTime();
        endTime = creds.getEndTime();
        renewTill = creds.getRenewTill();
        flags = creds.getFlags();
        addresses = creds.getAddresses();
        ticket = creds.getTicket();
    }
}
