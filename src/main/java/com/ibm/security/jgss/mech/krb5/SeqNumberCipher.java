package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Library routine for performing encryption, decryption, encoding, 
 * and decoding of sequence numbers.
 */
class SeqNumberCipher {

    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static final String[] messages = new String[]{ decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    // messages are stored XOR-masked with a five byte key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 73;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Generate and encrypt a sequence number using the specified sequence 
     * key. Sequence direction bits will be filled in accordingly.
     * @param seq        the sequence number to encrypt 
     * @param initiator  true if this party is the initiator.
     * @param seqKey     the octets whose first eight bytes serve as the IV.
     * @param key        the Kerberos EncryptionKey to encrypt with.
     * @return           the encrypted sequence number
     */
    byte[] encryptSeqNumber(int seq,
                            boolean initiator,
                            byte[] seqKey,
                            EncryptionKey key) throws GSSException {

        try {

            // prepare a buffer for the sequence numbers
            byte[] buffer = new byte[8];

            //  put the first 4 bytes to contain the sequence number 
            Krb5Token.writeIntLE(seq, buffer, 0);

            // fill remaining bytes with correct initiator flag.
            byte filling = (byte) (initiator ? 0 : 0xFF);
            for (int i = 4; i < buffer.length; i++)
                buffer[i] = filling;

            debug.out(6, messages[1] + seq);
            debug.out(6, buffer);

            byte[] encrypted = null;

            // choose by encryption type
            if (key.getEType() == 16) {

                encrypted = des3Encrypt(buffer, key.getBytes(), seqKey, 1);

            } else if (key.getEType() == 17 ||
                    key.getEType() == 18) {

                encrypted = buffer;


            } else {

                Cipher des = Cipher.getInstance(messages[3]);
                IvParameterSpec iv = new IvParameterSpec(seqKey, 0, 8);
                des.init(Cipher.ENCRYPT_MODE, Krb5Token.makeDesKey(key.getBytes()), iv, new SecureRandom());
                encrypted = des.doFinal(buffer);
            }

            if (encrypted.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4],
                        new Integer[]{new Integer(encrypted.length), new Integer(8)});


            debug.out(6, messages[2] + hexEncoder.encode(encrypted));

            return encrypted;

        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[0], new String[]{e.toString()});

        }

        return null;
    }

    /**
     * Encodes a sequence number.
     * @param seq        the sequence number to encode 
     * @param initiator  true if this party is the initiator.
     * @param key        the Kerberos EncryptionKey whose type is checked.
     * @return           the encoded sequence number
     */
    byte[] encodeSeqNumber(int seq,
                           boolean initiator,
                           EncryptionKey key) throws GSSException {

        byte[] buffer = new byte[8];

        //  put the first 4 bytes to contain the sequence number 
        Krb5Token.writeIntLE(seq, buffer, 0);

        // for encryption types 17 and 18 the encoded number is logged
        if (key.getEType() == 17 ||
                key.getEType() == 18) {

            debug.out(6, messages[16] + hexEncoder.encode(buffer));
            return buffer;

        } else {

            return buffer;

        }

    }

    /**
     * Decrypt and decodes an encrypted sequence number 
     * @param mac        the encrypted sequence number to decrypt and decode
     * @return           the sequence number
     */
    int decryptSeqNumber(byte[] mac,
                         boolean initiator,
                         byte[] seqKey,
                         EncryptionKey key) throws GSSException {

        try {

            byte[] toDecrypt = new byte[mac.length];
            System.arraycopy(mac, 0, toDecrypt, 0, mac.length);

            byte[] decoded = null;

            // choose by encryption type
            if (key.getEType() == 16) {

                decoded = des3Encrypt(toDecrypt, key.getBytes(), seqKey, 2);

            } else if (key.getEType() == 17 ||
                    key.getEType() == 18) {

                decoded = toDecrypt;


            } else {

                Cipher des = Cipher.getInstance(messages[9]);
                IvParameterSpec iv = new IvParameterSpec(seqKey, 0, 8);
                des.init(Cipher.DECRYPT_MODE, Krb5Token.makeDesKey(key.getBytes()), iv, new SecureRandom());
                decoded = des.doFinal(toDecrypt);
            }

            if (decoded.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7],
                        new Integer[]{new Integer(decoded.length), new Integer(8)});

            debug.out(10, messages[6] + hexEncoder.encode(decoded));

            // take only the first four bytes, and make sure the the bytes match

            byte filling = (byte) (initiator ? 0xFF : 0);
            for (int i = 4; i < 8; i++)
                if (decoded[i] != filling)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10]);

            // converting to an int
            int seq = Krb5Token.readIntLE(decoded);

            debug.out(10, messages[8] + seq);
            return seq;

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[11], new String[]{e.toString()});
        }

        return -1;
    }

    /**
     * Decodes a sequence number.
     * @param encoded    the encoded sequence number
     * @return           the sequence number
     */
    int decodeUnencrypted(byte[] encoded,
                          boolean initiator,
                          EncryptionKey key) throws GSSException {

        try {

            byte[] toDecodeTmp = new byte[encoded.length];
            System.arraycopy(encoded, 0, toDecodeTmp, 0, encoded.length);

            byte[] unencrypted = null;

            // only encryption types 17 and 18 carry the number unencrypted
            if (key.getEType() == 17 ||
                    key.getEType() == 18) {

                unencrypted = toDecodeTmp;

            }

            if (unencrypted.length != 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14],
                        new Integer[]{new Integer(unencrypted.length), new Integer(8)});

            debug.out(10, messages[13] + hexEncoder.encode(unencrypted));

            // converting to an int
            int seq = Krb5Token.readIntLE(unencrypted);

            debug.out(10, messages[15] + seq);
            return seq;

        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[12], new String[]{e.toString()});
        }

        return -1;
    }

    private byte[] des3Encrypt(byte[] toEncrypt,
                               byte[] encryptionKey,
                               byte[] seqKey,
                               int using) throws Exception {

        if (seqKey.length < 8)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
                    new Integer[]{new Integer(seqKey.length), new Integer(8)});

        byte[] iv = new byte[8];
        System.arraycopy(seqKey, 0, iv, 0, 8);

        byte[] encrypted = Des3EType.des3encrypt(toEncrypt, iv, encryptionKey, using);
        return encrypted;
    }


}
