/*
 * Builds one ChannelBinding and checks its address encoding, its equality against other bindings,
 * and the hash check for a null and a non-null binding.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.Test;

/**
 * Channel bindings: the RFC 2744 address encoding, equality and the hash check.
 */
public class ChannelBindingHashTest {

    @Test
    public void encodingEqualityAndHash() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ChannelBinding cb = new ChannelBinding(local, null, new byte[] {'a', 'p'});
        ChannelBindingHash h = new ChannelBindingHash(cb);
        assertArrayEquals(new byte[] {2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 0, 0, 'a', 'p'}, h.encodeAddresses());

        assertTrue(h.equals(new ChannelBindingHash(cb)) && h.equals(cb));
        assertFalse(h.equals(new ChannelBindingHash(new ChannelBinding(local, local, new byte[] {'a', 'p'}))));
        assertFalse(h.equals(new ChannelBindingHash(new ChannelBinding(local, null, new byte[] {'a'}))));

        assertArrayEquals(new byte[16], ChannelBindingHash.emptyHash());
        // A null binding passes against the 16-byte empty hash, while a real binding must end in
        // FAILURE.
        assertTrue(ChannelBindingHash.checkHash(null, new byte[16]));
        try {
            ChannelBindingHash.checkHash(h, new byte[16]);
            fail("the digest name is a hidden string");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
