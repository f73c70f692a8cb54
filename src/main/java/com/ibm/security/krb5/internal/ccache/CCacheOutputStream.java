/*
 * Writes the layout that CCacheInputStream reads, with flags holding the version: the constructor
 * writes the version and, for 0x0504, a zero-length header, and writePrincipal and
 * writeCredentials follow. writeInt and writeShort are overridden so that 0x0501 and 0x0502 use
 * the host's byte order on a little-endian host.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes a credentials cache file in MIT's format of the given version
 * (0x0501 to 0x0504): the version and, for 0x0504, an empty header at once,
 * then the default principal and the credentials.
 */
public class CCacheOutputStream extends Krb5OutputStream {

    public CCacheOutputStream(OutputStream out, int version) throws IOException {
        super(out, version);
        // The version is always written big-endian, since the reader needs it before it can choose
        // a byte order.
        writeShortBigEndian(version);
        if (version == 0x0504) {
            // A header length of 0, so readHeader skips nothing.
            writeShort(0);
        }
    }

    private boolean hostOrder() {
        return flags < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public void writeInt(int i) throws IOException {
        super.writeInt(hostOrder() ? Integer.reverseBytes(i) : i);
    }

    @Override
    public void writeShort(int s) throws IOException {
        super.writeShort(hostOrder() ? Short.reverseBytes((short) s) : s);
    }

    private void writeData(byte[] b) throws IOException {
        writeInt(b.length);
        write(b);
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Stored as whole seconds, with 0 for null, which the reader turns back into null; seconds
        // past 2^31 - 1 wrap to a negative int whose bits the reader reads unsigned.
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    public void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        // 0x0501 writes no name type and counts the realm as a component, which matches
        // readPrincipal.
        if (flags == 0x0501) {
            writeInt(names.length + 1);
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for (String name : names) {
            writeString(name);
        }
    }

    public void writeCredentials(Credentials2 c) throws IOException {
        writePrincipal(c.clientName);
        writePrincipal(c.credentialsName);
        writeShort(c.key.getEType());
        if (flags == 0x0503) {
            writeShort(c.key.getEType());
        }
        writeData(c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        write(c.isEncInSKey ? 1 : 0);
        writeInt(c.flags.toInt());
        HostAddress[] addresses = c.addresses == null ? new HostAddress[0] : c.addresses.getAddresses();
        writeInt(addresses.length);
        for (HostAddress a : addresses) {
            writeShort(a.addrType);
            writeData(a.address);
        }
        // A count of 0 means no authorization-data entries follow, so the reader's skipping loop
        // does not run.
        writeInt(0); // no authorization data
        writeData(c.ticket.asn1Encode());
        // A missing second ticket is written as zero-length data.
        writeData(c.secondTicket == null ? new byte[0] : c.secondTicket.asn1Encode());
    }
}
