/*
 * Holds a private copy of a GSS channel binding and turns it into the fixed-length hash carried in
 * Kerberos tokens. encodeAddresses serialises the initiator address, acceptor address and
 * application data into tokenBytes. computeHash digests tokenBytes into a HASH_LEN-byte digest and
 * needs encodeAddresses to have run first. verifyHash and checkHash perform both steps on demand
 * and compare the result with a received hash, emptyHash supplies an all-zero hash of the same
 * length, and equals compares bindings field by field.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingHash extends ChannelBinding {

    /**
     * Four zero bytes, written in place of a length, or of a type and a length, where an address
     * or the application data is absent.
     */
    static final byte[] zeroAddress = new byte[] { 0, 0, 0, 0 };

    /**
     * Cached result of encodeAddresses; null until it has run, and computeHash refuses to work
     * without it.
     */
    private byte[] tokenBytes = null;

    /**
     * Cached result of computeHash, reused by verifyHash so the digest is computed at most once
     * per encoding.
     */
    private byte[] digest = null;

    HostAddress initiatorHost = null;

    HostAddress acceptorHost = null;

    byte applicationData[] = null;

    /**
     * Create a ChannelBindingHash object based on the passed ChannelBinding object
     *
     * @param ch In JGSS, this object is given to the library by the application and as such
     * it is up to the library to copy it before using the data.
     */
    ChannelBindingHash(ChannelBinding ch) {
        // The superclass receives the caller's values as given, while the fields set below are
        // what the encoding and equals actually use.
        super(ch.getInitiatorAddress(), ch.getAcceptorAddress(), ch
                .getApplicationData());

        initiatorHost = new HostAddress(ch.getInitiatorAddress());
        acceptorHost = new HostAddress(ch.getAcceptorAddress());
        // The application data is copied byte by byte, so later changes to the caller's array do
        // not alter the encoding.
        byte applData[] = ch.getApplicationData();
        if (applData != null) {
            applicationData = new byte[applData.length];
            System.arraycopy(applData, 0, applicationData, 0, applData.length);
        }
    }

    /**
     * For each address it writes a four-byte type, a four-byte length, then the address bytes; a
     * missing HostAddress gives eight zero bytes, and a missing address array gives the type
     * followed by four zero bytes. The application data follows as a four-byte length and its
     * bytes, or as four zero bytes. Example: an IPv4 initiator, no acceptor and 3 bytes of data
     * give 4+4+4 + 8 + 4+3 = 27 bytes.
     */
    byte[] encodeAddresses() {
        ByteArrayOutputStream bOS = new ByteArrayOutputStream();

        if (initiatorHost != null) {
            byte temp[] = Krb5Token.intToFourBytes(initiatorHost.addrType);
            bOS.write(temp, 0, temp.length);
            if (initiatorHost.address != null) {
                temp = Krb5Token.intToFourBytes(initiatorHost.address.length);
                bOS.write(temp, 0, temp.length);
                bOS.write(initiatorHost.address, 0, initiatorHost.address.length);
            } else
                bOS.write(zeroAddress, 0, zeroAddress.length);
        } else {
            bOS.write(zeroAddress, 0, zeroAddress.length);
            bOS.write(zeroAddress, 0, zeroAddress.length);
        }

        if (acceptorHost != null) {
            byte temp[] = Krb5Token.intToFourBytes(acceptorHost.addrType);
            bOS.write(temp, 0, temp.length);
            if (acceptorHost.address != null) {
                temp = Krb5Token.intToFourBytes(acceptorHost.address.length);
                bOS.write(temp, 0, temp.length);
                bOS.write(acceptorHost.address, 0, acceptorHost.address.length);
            } else
                bOS.write(zeroAddress, 0, zeroAddress.length);
        } else {
            bOS.write(zeroAddress, 0, zeroAddress.length);
            bOS.write(zeroAddress, 0, zeroAddress.length);
        }

        if (applicationData != null) {
            byte temp[] = Krb5Token.intToFourBytes(applicationData.length);
            bOS.write(temp, 0, temp.length);
            bOS.write(applicationData, 0, applicationData.length);
        } else
            bOS.write(zeroAddress, 0, zeroAddress.length);

        // Kept in tokenBytes so computeHash and verifyHash can use it without encoding again.
        tokenBytes = bOS.toByteArray();
        debug.out(6, strings[7]);
        debug.out(6, tokenBytes);

        return tokenBytes;
    }

    byte[] computeHash() throws GSSException {
        // Precondition: encodeAddresses must have been called first, otherwise the call is
        // reported as UNAVAILABLE.
        if (tokenBytes == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, strings[4]);

        try {
            // The algorithm name comes from the string table; the digest must be exactly HASH_LEN
            // (16) bytes or it is rejected.
            MessageDigest dig = MessageDigest.getInstance(strings[3]);
            dig.update(tokenBytes);
            digest = dig.digest();
            if (digest.length != HASH_LEN) {
                digest = null; // don't keep a bad hash value
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, strings[1], new Integer[] {
                            new Integer(digest.length), new Integer(HASH_LEN) });
            }

            debug.out(6, strings[0]);
            debug.out(6, digest);
            return digest;
        } catch (GSSException gsseex) {
            // Rethrown as it is, so the length failure above is not wrapped again by the generic
            // handler below.
            throw gsseex;
        } catch (Exception exc) {
            // Any other failure, such as an algorithm that is not available, becomes a
            // GSSException.FAILURE carrying the text of the original exception.
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[2],
                    new String[] { exc.toString() });
            return null;
        }
    }

    /**
     * Builds a new HASH_LEN-byte zero array on every call, so a caller that modifies the result
     * does not affect other callers.
     */
    static byte[] emptyHash() {
        byte[] emptyHash = new byte[HASH_LEN];

        for (int i = 0; i < emptyHash.length; i++)
            emptyHash[i] = 0;

        debug.out(6, strings[6]);
        return emptyHash;
    }

    /**
     * Fills tokenBytes and digest lazily: the first call encodes and hashes, and later calls reuse
     * the cached digest. A null hash is reported as a failure before any of that work, and
     * Arrays.equals also requires the lengths to match.
     */
    private boolean verifyHash(byte[] hash) throws GSSException {
        if (hash == null)
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[5]);
        if (tokenBytes == null) {
            encodeAddresses();
        }
        if (digest == null) {
            computeHash();
        }

        return Arrays.equals(digest, hash);
    }

    /**
     * A null binding counts as a match, so the result is true without inspecting bHash; otherwise
     * the result is that of verifyHash.
     */
    protected static boolean checkHash(ChannelBindingHash hash, byte[] bHash) throws GSSException {
        boolean result = true;

        if (hash != null) {
            result = hash.verifyHash(bHash);
        }

        return result;
    }

    /**
     * Two ChannelBindingHash objects are equal when their application data match by content (both
     * null also matches) and each host pair matches, with both-null counting as equal; any
     * exception during the comparison yields false.
     */
    public boolean equals(Object obj) {
        boolean result = true;

        try {
            if (obj != null && obj instanceof ChannelBindingHash) {
                ChannelBindingHash other = (ChannelBindingHash)obj;
                if (!Arrays.equals(applicationData, other.applicationData))
                    result = false;
                else {
                    boolean initEquals = false;

                    if (initiatorHost == null && other.initiatorHost == null) initEquals = true;
                    else if
                        (initiatorHost == null) initEquals = false;
                    else if
                        (initiatorHost.equals(other.initiatorHost)) initEquals= true;
                    if (initEquals == false) result = false;
                    else {
                        if (acceptorHost == null && other.acceptorHost == null) ;
                        else if
                            (acceptorHost == null) result = false;
                        else if
                            (acceptorHost.equals(other.acceptorHost)) ;
                        else {
                            result = false;
                        }
                    }
                }
            } else {
                // Objects that are not ChannelBindingHash, and null, fall back to the
                // ChannelBinding comparison.
                result = super.equals(obj);
            }
        } catch (Exception exc) {
            result = false;
        }
        return result;
    }

    HostAddress initiatorHostAddress() {
        return initiatorHost;
    }

    /**
     * Decodes a string stored XOR-masked in the class file.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its index modulo 5.
            switch (i % 5) {
            case 0:
                key = 71;
                break;
            case 1:
                key = 98;
                break;
            case 2:
                key = 10;
                break;
            case 3:
                key = 104;
                break;
            default:
                key = 60;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Message and algorithm strings, looked up by index throughout the class.
     */
    private static final String strings[] = new String[] {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    private static Debug debug = new Debug();

    /**
     * Expected digest size in bytes, used both to check the output of computeHash and to size
     * emptyHash.
     */
    private static final int HASH_LEN = 16;
}
