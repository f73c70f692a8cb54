/*
 * Holds a Kerberos ticket together with the client and server names, session key, ticket flags,
 * times and addresses that came with it. All are set once in the constructor and read back through
 * getters.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A ticket with the session key and the facts the KDC told the client about it.
 */
public class Credentials {
    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses addresses;

    /**
     * Stores the references as passed, with no copying and no null checks, so a caller that still
     * holds any of these objects shares them with this instance.
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses addresses) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.addresses = addresses;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * The returned key is the same object this instance holds, so calling destroy on it also
     * zeroes the key bytes seen here.
     */
    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
