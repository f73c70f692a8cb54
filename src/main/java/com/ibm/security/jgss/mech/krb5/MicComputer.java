package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an aes MIC token: HMAC-SHA1-96 under the key's checksum
 * key for the usage, over two parts taken in the order given.
 */
class MicComputer {

    private final byte[] first;
    private final byte[] second;
    private final EncryptionKey key;
    private final int usage;

    // the initiator flag is not needed: the usage already tells the direction
    MicComputer(byte[] first, byte[] second, EncryptionKey key, boolean initiator, int usage) {
        this.first = first;
        this.second = second;
        this.key = key;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        try {
            return Decryptor.calculateKeyedChecksum(all, 0, all.length, key.getBytes(), usage);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.mic.checksum", new String[] { e.toString() });
        }
        return null;
    }
}
