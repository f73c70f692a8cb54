package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * <p>
 * This class represents a wrap token for the Kerberos v5 mechanism.
 * </p>
 */

class Krb5WrapToken4 extends Krb5Token4
{
    private Debug debug = new Debug();

    private byte[] buffer;
    private int offset, length;

    // For token type 3 (unwrapped data)
    private byte[] payload;
    private boolean privacy = false;

    /**
     * Constructs a Krb5WrapToken4 object for wrap tokens.
     * @param buf the token buffer.
     * @param offset the offset of the token within buf.
     * @param len the length of the token.
     * @param key the session key associated with this token.
     * @param initiator determines key usage.
     * @param prop Used to set and indicate QOP, privacy etc.
     * Ex. if offset = 0 and len = buf.length, the token is in
     * buf[0]...buf[buf.length-1]
     */

    Krb5WrapToken4(int type, byte[] buf, int offset, int len,
                   MessageProp prop, int seqNum, 
                   boolean initiator, EncryptionKey key, 
                   byte[] tokenBytes)
        throws GSSException
    {
        super(type, tokenBytes, prop, seqNum, initiator, key);
        if (buf == null)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }

        // copy the token when it does not fill the whole buffer
        if (offset != 0 || buf.length-offset != len)
        {
            if (buf.length-offset < len)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
                    new Integer[] { new Integer(buf.length),
                                    new Integer(offset),
                                    new Integer(len),
                                    });
            }
            byte[] temp = new byte[len];
            System.arraycopy(buf, offset, temp, 0, len);
            this.buffer = temp;
            buf = temp;
            offset = 0;
        }
        this.buffer = buf;
        this.offset = offset;
        this.length = len;

        if (type == 3)
        {
            this.payload = new byte[this.length];
            System.arraycopy(buffer, offset, payload, 0, this.length);
        }

        if (tokenBytes != null)
        {
            this.tokenBytes = tokenBytes;
            if ((this.tokenBytes[0] & privacyMask[0]) == privacyMask[0])
                prop.setPrivacy(true);
            else prop.setPrivacy(false);
        }

        // lock down prop.getPrivacy()
        this.privacy = prop.getPrivacy();
    }

    // use tokenBytes to initialize
    protected Krb5WrapToken4(int type, byte[] tokenBytes,
                             MessageProp prop, int seqNum, 
                             boolean initiator, EncryptionKey key)
        throws GSSException
    {
        super(type, tokenBytes, prop, seqNum, initiator, key);

        if (tokenBytes != null)
        {
            this.tokenBytes = tokenBytes;
            if ((this.tokenBytes[0] & privacyMask[0]) == privacyMask[0])
                prop.setPrivacy(true);
            else prop.setPrivacy(false);
        }
        // lock down prop.getPrivacy()
        this.privacy = prop.getPrivacy();
    }

    @Override
    byte[] getPayload()
        throws GSSException
    {
        if (tokenType == 3)
            return payload;

        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
                new Integer[] { new Integer(tokenType) });

        return null;
    }

    /**
     * Builds the token returned by wrap (token type 1).
     * <pre>
     *      Name           Format
     *      ----------     ------------
     *
     *      Integrity      header | userdata | checksum 
     *
     *      Privacy        header | encrypted ( userdata | header )
     * </pre>
     */
    @Override
    byte[] wrap()
        throws GSSException
    {
        byte[] result = null;

        if (tokenType != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[27],
                new Integer[] { new Integer(tokenType) });
        }

        try {
            if (debug.on(6))
            {
                debug.out(6, messages[29] + length +
                              messages[34] + offset + messages[35]);
                debug.out(6, buffer);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int i = 0;

            // A. Setup the header
            byte[] header = buildHeader();

            // B. Concatenate seq num bytes to header
            byte[] seqBytes = new SeqNumberCipher().
                    encodeSeqNumber(this.seqNumber, this.initiator, this.key);
            debug.out(10, messages[30]);
            debug.out(10, seqBytes);

            byte[] optionalHeaderAndSeqBytes = new byte[16];

            // A2) Concatenate the header to setup optionalHeader
            System.arraycopy(header, 0, optionalHeaderAndSeqBytes, 0, 
                             header.length);
            i = header.length;

            // B2) Concatenate seqBytes to optionalHeaderAndSeqBytes
            System.arraycopy(seqBytes, 0, optionalHeaderAndSeqBytes, 
                             i, seqBytes.length);

            // C. setup the keyusage value to be used when encrypting data
            // initiator seal 24
            // acceptor seal  22
            int keyUsage = (this.initiator ? 24 : 22);

            byte[] checkSum = null;
            byte[] encryptedData = null;

            if (privacy)
            {
                if (debug.on(6))
                    debug.out(6, messages[25]);

                // D2) Privacy -- encrypt userdata and header
                byte[] regions = new byte[length+optionalHeaderAndSeqBytes.length];
                i = 0;

                // 1) concatenate userdata to regions
                System.arraycopy(buffer, offset, regions, i, length);
                i = length;

                // 2) concatenate opt header to regions
                System.arraycopy(optionalHeaderAndSeqBytes, 0, regions, i, 
                           optionalHeaderAndSeqBytes.length);
                i += optionalHeaderAndSeqBytes.length;

                // 3)encrypt all regions
                EncryptedData krbCipher = 
                    new EncryptedData(this.key, regions, null, keyUsage);
            
                // encrypt user data and optional header with seqnum
                encryptedData = krbCipher.getBytes();
            } // privacy
            else
            {
                if (debug.on(6))
                    debug.out(6, messages[31]);

                // D) Integrity -- checksum over header and userdata
                checkSum = computeChecksum(optionalHeaderAndSeqBytes, 
                                           buffer, offset, length, 
                                           keyUsage, this.key);

                // 4) store the checksum length in header bytes 4 and 5
                i = checkSum.length;
                optionalHeaderAndSeqBytes[4] = (byte) ((i >>> 8) & 0xFF);
                optionalHeaderAndSeqBytes[5] = (byte) (i & 0xFF);
            }

            // concatenate optionalHeaderAndSeqBytes to bos
            bos.write(optionalHeaderAndSeqBytes);

            if (encryptedData == null)
            {
                // concatenate userdata and MIC
                bos.write(buffer);
                bos.write(checkSum);
            }
            else bos.write(encryptedData);

            if (debug.on(6))
            {
                debug.out(6, messages[23]);
                debug.out(6, optionalHeaderAndSeqBytes);

                debug.out(6, messages[26]);
                debug.out(6, checkSum);

                debug.out(6, messages[32]);
                debug.out(6, (encryptedData != null) ? encryptedData : buffer);
                debug.out(6, messages[33]);
                debug.out(6, messages[28] + keyUsage);
            }

            result = bos.toByteArray();
        }
        catch (GSSException e) { throw e; }
        catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            e.returnCode(), messages[24],
                                            new String[] { e.toString() });
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[22],
                                            new String[] { e.toString() });
        }
        return result;
    }

    /**
     * The unwrap is used to extract the data from this token's buffer.
     * Only tokens of type 2 can be unwrapped.
     */
    @Override
    Krb5Token unwrap()
        throws GSSException
    {
        if (this.tokenType != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[21],
                new Integer[] { new Integer(this.tokenType) });
        }

        if (debug.on(10))
        {
            debug.out(10, messages[20]);
            debug.out(10, buffer);
        }

        return unwrapData(buffer);
    }


    protected Krb5Token unwrapData(byte[] inBuf)
        throws GSSException
    {

        Krb5Token unwrappedToken = null;
        byte[] data = null;
        int keyUsage = 0;
        
        try {

          ParsedWrapToken parsedWrapToken = parseToken(inBuf);

          if (debug.on(10))
              debug.out(10, messages[5]);

          // A. take the parts of the parsed token
          SeqNumberCipher seqCipher = null;
          byte[] checkSum = null;
          byte[] tokenBytes = parsedWrapToken.getTokenBytes();
          byte cipherText[] = parsedWrapToken.getPayload(); 
  
          // Keyusage for acceptor... 22
          // Keyusage for initiator ... 24
          keyUsage = this.initiator ? 22 : 24;

          this.privacy = parsedWrapToken.isPrivacy();

          if (privacy)
          {
              if (debug.on(10))
                  debug.out(10, messages[18]);

              // get kerberos cipher implementation
              com.ibm.security.krb5.internal.crypto.Decryptor krbCipher = 
                  new com.ibm.security.krb5.internal.crypto.Decryptor();
         
              // decrypt request -- uses session key
              krbCipher.decrypt(cipherText, key.getBytes(), null, keyUsage);
                
              // get decrypted data
              byte[] decData = krbCipher.decryptedData(null);
                
              // deconstruct decrypted data -- the optional header must match the clear one
              data = new byte[decData.length-16];
              System.arraycopy(decData, 0, data, 0, data.length);
              if (!parsedWrapToken.isHeaderOf(decData))
                  I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[7]);
          }
          else
          {
              if (debug.on(10))
                  debug.out(10, messages[19]);


            // Grab the checksum from the cipherText
            int offsetRegion = cipherText.length-12;
            data = new byte[offsetRegion];
            System.arraycopy(cipherText, 0, data, 0, data.length);
            byte[] trailer = new byte[12];
            System.arraycopy(cipherText, offsetRegion, trailer, 0, 12);
            
            // 3) compute the checksum over the concatenated data
            checkSum = computeChecksum( parsedWrapToken.getToken(), data, 0, data.length, 
                                        keyUsage, this.key);

            if ( debug.on(10) )
            {
                 debug.out(10, messages[8]+
                  Thread.currentThread().getName()+messages[6]);

                 debug.out(10, messages[11]);
                 debug.out(10, parsedWrapToken.getToken());
                 debug.out(10, messages[12]);
                 debug.out(10, data);
                 debug.out(10, messages[4]);
                 debug.out(10, checkSum);
                 debug.out(10, messages[13] + offset +
                                  messages[14] + length );
                 debug.out(10, messages[16]);
                 debug.out(10, messages[10] + keyUsage );
            }
            // 4) compare the checksum lengths
            if ( parsedWrapToken.getChecksumLength() != checkSum.length )
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, 
                    messages[17]);

            // One more step is to check the integrity of the data
            if (!Arrays.equals(checkSum, trailer)) {
                if ( debug.on(10) ) {
                    debug.out(10, messages[15]);
                    debug.out(10, trailer);
                    debug.out(10, checkSum);
                }
                I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    messages[7]);
            }
          }

          if ( debug.on() )
            debug.out(10, messages[3]);

          // B. Construct a Krb5WrapToken4
          seqCipher = new SeqNumberCipher();

          int sequenceNum = seqCipher.decodeUnencrypted(parsedWrapToken.getSeqBytes(), 
                                                        this.initiator, 
                                                        this.key);

          MessageProp mp = new MessageProp(privacy);
                
          unwrappedToken = new Krb5WrapToken4(
          3, data, 0, data.length, mp, sequenceNum, 
          initiator, key, tokenBytes);
        }
        catch (GSSException e) { throw e; }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                messages[9], new String[] { e.toString() });
        }
        return unwrappedToken;
    }

    // message texts, stored XOR-encoded
    private static final String[] messages;

    static 
    {
        String[] encoded =
        {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i=0; i<encoded.length; i++)
            decoded[i] = decode(encoded[i]).intern();
        messages = decoded;
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i=0; i<chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 29; break;
                case 1: mask = 124; break;
                case 2: mask = 40; break;
                case 3: mask = 74; break;
                default: mask = 108; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
