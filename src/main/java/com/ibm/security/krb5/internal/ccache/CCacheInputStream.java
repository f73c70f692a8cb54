/*
 * Reads an MIT credentials cache stream field by field. The caller reads the version first, then
 * the 0x0504 header, the default principal and each credential in turn. Later reads depend on
 * lastValue, which hostOrder and readPrincipal compare as the version to choose the byte order and
 * the layout. readInt and readShort are overridden so that every multi-byte number goes through
 * the byte-order check.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteOrder;

/**
 * Reads a credentials cache file in MIT's format, versions 0x0501 to 0x0504:
 * the version, the header of 0x0504, the default principal, the credentials.
 * Versions 1 and 2 hold numbers in the host's byte order, the others big-endian.
 */
public class CCacheInputStream extends Krb5InputStream {

    public CCacheInputStream(InputStream in) {
        super(in);
    }

    /** The file version; what follows is read as that version. */
    public int readVersion() throws IOException {
        int version = readShortAndStore();
        // Any value outside 0x0501 to 0x0504 is rejected before the rest of the stream is
        // interpreted.
        if (version < 0x0501 || version > 0x0504) {
            throw new IOException("unknown credentials cache version " + Integer.toHexString(version));
        }
        return version;
    }

    /** Skips the tagged header of version 0x0504. */
    public void readHeader() throws IOException {
        readNBytes(readShort());
    }

    private boolean hostOrder() {
        // For 0x0501 and 0x0502 on a little-endian host the bytes are swapped; big-endian hosts
        // and later versions take the numbers unchanged.
        return lastValue < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public int readInt() throws IOException {
        int i = super.readInt();
        return hostOrder() ? Integer.reverseBytes(i) : i;
    }

    @Override
    public int readShort() throws IOException {
        int s = super.readShort();
        // The swapped short is masked back to 0 to 65535, so 0xFFFF reads as 65535 rather than -1.
        return hostOrder() ? Short.reverseBytes((short) s) & 0xFFFF : s;
    }

    private int readCount() throws IOException {
        int n = readInt();
        // Rejects a negative count, or one larger than the bytes still available, before it sizes
        // an array; a count of 1000000 with 200 bytes left fails here.
        if (n < 0 || n > available()) {
            throw new IOException("bad count " + n);
        }
        return n;
    }

    public PrincipalName readPrincipal() throws IOException, RealmException {
        int type = lastValue == 0x0501 ? PrincipalName.KRB_NT_UNKNOWN : readInt();
        // Version 0x0501 has no name type and counts the realm as a component, so one is
        // subtracted; a principal with two names stores 3 there.
        String[] names = new String[readCount() - (lastValue == 0x0501 ? 1 : 0)];
        Realm realm = new Realm(readString());
        for (int i = 0; i < names.length; i++) {
            names[i] = readString();
        }
        return new PrincipalName(names, type, realm);
    }

    private KerberosTime readTime() throws IOException {
        // The seconds are read unsigned, so 0x80000000 gives 2147483648 rather than a negative
        // time; 0 stands for an absent time and gives null.
        long seconds = readInt() & 0xFFFFFFFFL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    private byte[] readData() throws IOException {
        byte[] b = readBytes();
        // Absent data becomes an empty array, so keys and addresses are never null.
        return b == null ? new byte[0] : b;
    }

    /** The next credential; null for an MIT configuration entry, which holds no ticket. */
    Credentials2 readCredentials() throws IOException, KrbException {
        Credentials2 c = new Credentials2();
        c.clientName = readPrincipal();
        c.credentialsName = readPrincipal();
        c.server = c.credentialsName.getRealm();
        int etype = readShort();
        if (lastValue == 0x0503) {
            readShort(); // version 3 holds the type twice
        }
        c.key = new EncryptionKey(readData(), etype, null);
        c.authTime = readTime();
        c.startTime = readTime();
        c.endTime = readTime();
        c.renewTill = readTime();
        c.isEncInSKey = read() > 0;
        c.flags = new TicketFlags(readInt());
        HostAddress[] addresses = new HostAddress[readCount()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress((InetAddress) null);
            addresses[i].addrType = readShort();
            addresses[i].address = readData();
        }
        c.addresses = addresses.length == 0 ? null : new HostAddresses(addresses);
        // Each authorization-data entry is read and dropped so that the stream stays aligned on
        // the next field.
        for (int n = readCount(); n > 0; n--) { // authorization data: not kept
            readShort();
            readBytes();
        }
        byte[] ticket = readBytes();
        byte[] second = readBytes();
        // The check comes after both tickets are read, so a skipped configuration entry still
        // leaves the stream at the next credential.
        if (c.server.toString().equals("X-CACHECONF:")) {
            return null;
        }
        c.ticket = new Ticket(ticket);
        c.secondTicket = second == null ? null : new Ticket(second);
        return c;
    }
}
