/*
 * Tries each KDC configured for a realm in turn over UDP, returning the first reply received. It
 * moves on to the next KDC when resolving, sending or receiving fails or times out, and rethrows
 * the last failure once all have failed.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a request over UDP to the KDCs that krb5.conf lists for a realm, one
 * after another until one answers within the timeout.
 */
final class KdcComm {
    private static final int DEFAULT_PORT = 88;
    private static final int TIMEOUT_MILLIS = 3000;
    private static final Krb5Debug debug = new Krb5Debug();

    private final String realm;

    KdcComm(String realm) {
        this.realm = realm;
    }

    byte[] send(byte[] request) throws IOException, KrbException {
        String[] kdcs = Config.getInstance().getKDCList(realm);
        // With no KDC listed the loop would not run and last would stay null, so the empty case is
        // refused here first.
        if (kdcs.length == 0) {
            throw new KrbException("no KDC for realm " + realm, true);
        }
        IOException last = null;
        for (String kdc : kdcs) {
            // The port follows the last colon, so kdc1:750 gives host kdc1 and port 750; without a
            // colon port 88 is used. A port that is not a number throws NumberFormatException,
            // which this method does not catch.
            int colon = kdc.lastIndexOf(':');
            String host = colon < 0 ? kdc : kdc.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(kdc.substring(colon + 1));
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MILLIS);
                InetAddress address = InetAddress.getByName(host);
                socket.send(new DatagramPacket(request, request.length, address, port));
                byte[] buf = new byte[65535];
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                // The 65535-byte buffer is cut down to the length actually received.
                return Arrays.copyOf(buf, reply.getLength());
            } catch (IOException e) {
                debug.out(Krb5Debug.KDC, kdc + ": " + e);
                last = e;
            }
        }
        throw last;
    }
}
