package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Library routine for performing encryption, decryption, encoding, 
 * and decoding of sequence numbers.
 */
class SeqNumberMac {

    private byte[] seqKey;
    private EncryptionKey encryptionKey;
    private boolean initiator;

    private static final int zero = 0x00;

    private Debug debug = new Debug();

    private static final String[] messages = new String[]{ decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    // messages are stored XOR-masked with a five byte key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Initialize the handling of sequence number MAC's.
     * @param initiator   true if this party is the initiator.
     * @param seqKey      the sequence key octets.
     * @param key         the key agreed to by the initiator and acceptor.
     */

    SeqNumberMac(boolean initiator, byte[] seqKey, EncryptionKey key) {

        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[10]);
        }

        if (seqKey == null) {
            I18NException.throwIllegalArgumentException(messages[11]);
        }

        this.initiator = initiator;
        this.seqKey = seqKey;
        this.encryptionKey = key;

    }

    /**
     * Generate and encrypt a sequence number MAC 
     * @param seq        the sequence number to create a MAC for 
     * @return           the sequence number MAC
     */
    byte[] createMac(int seq) throws GSSException {

        try {

            byte[] buffer = new byte[8];

            Krb5Token.writeIntBE(seq, buffer);

            // fill remaining bytes with correct initiator flag.
            byte filling = (byte) (initiator ? zero : 0xFF);
            Arrays.fill(buffer, 4, buffer.length, filling);
            debug.out(6, messages[7] + seq + messages[8] + initiator);
            debug.out(6, buffer);

            // encrypt with the derived key
            ChecksumKeyDeriver deriver = new ChecksumKeyDeriver(encryptionKey, seqKey, 0);
            byte[] raw = deriver.deriveKey();
            byte[] mac = CryptoHelper.crypt(raw, buffer, true);

            // if size is too big, shrink it
            if (mac.length > 8) {
                byte[] truncated = new byte[8];
                System.arraycopy(mac, 0, truncated, 0, 8);
                mac = truncated;
            } else {
                if (mac.length < 8)
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                            messages[5], new Integer[]{new Integer(mac.length), new Integer(8)});
            }

            debug.out(6, messages[9]);
            debug.out(6, mac);

            return mac;

        } catch (GSSException e) {

            throw e;

        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[6], new String[]{e.toString()});

        }

        return null;

    }

    /**
     * Decrypt and decodes a sequence number MAC 
     * @param mac        the MAC to decrypt and decode
     * @return           the sequence number
     */
    int decodeSeqNumber(byte[] mac) throws GSSException {

        try {

            ChecksumKeyDeriver deriver = new ChecksumKeyDeriver(encryptionKey, seqKey, 0);
            byte[] raw = deriver.deriveKey();
            byte[] decoded = CryptoHelper.crypt(raw, mac, false);

            // if size is too big, shrink it
            if (decoded.length > 8) {
                byte[] truncated = new byte[8];
                System.arraycopy(decoded, 0, truncated, 0, 8);
                decoded = truncated;
            } else {
                if (decoded.length < 8)
                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3],
                            new Integer[]{new Integer(decoded.length), new Integer(8)});
            }

            debug.out(6, messages[2]);
            debug.out(6, decoded);

            // take only the first four bytes, and make sure the the bytes match
            byte filling = (byte) (initiator ? 0xFF : zero);
            for (int i = 4; i < 8; i++)
                if (decoded[i] != filling)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[4]);

            // converting to an int
            int seq = Krb5Token.readIntBE(decoded);

            debug.out(10, messages[1] + seq);
            return seq;

        } catch (GSSException e) {

            throw e;

        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[0], new String[]{e.toString()});
        }

        return -1;
    }

}
