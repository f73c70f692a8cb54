/*
 * Builds and checks checksum-only Kerberos tokens in three roles chosen by tokenType. A type 1
 * token holds message bytes, and getToken emits a header followed by a keyed checksum over header
 * and message. A type 2 token holds received token bytes, and duplicate parses them through
 * decodeToken into a new type 3 token. A type 3 token recomputes, in feed, a checksum over the
 * given message bytes and compares it with the inherited payload, and finish returns its copy of
 * the token bytes. Each of getToken, duplicate, feed and finish checks tokenType first and throws
 * for any other role.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token3 {
    /**
     * Bytes covered by the checksum, starting at offset for length bytes. Depending on the range,
     * init points this either at the caller's array or at a private copy.
     */
    private byte[] data;
    private int offset;
    private int length;
    /**
     * Copy of the token bytes kept only for type 3 tokens and returned by finish. It stays null
     * for other types.
     */
    private byte[] mic;
    private static final String messages[];

    static {
        // Builds the 20 message texts, indexed 0 to 19, by XORing each character of a literal with
        // a mask chosen by position mod 5. Position 4 uses the default mask, and position 5 wraps
        // back to the first. The index switch stores each result in its slot and leaves the loop
        // after slot 19.
        String strings[] = new String[20];
        int index = 0;
        String text = "";
label0:
        do
        {
            char chars[] = text.toCharArray();
            int len = chars.length;
            int pos = 0;
            // XOR each character with a repeating five-character mask
            while(pos < len)
            {
                char ch = chars[pos];
                char mask;
                switch (pos % 5)
                {
                case 0:
                    mask = '\007';
                    break;

                case 1:
                    mask = 'z';
                    break;

                case 2:
                    mask = '\034';
                    break;

                case 3:
                    mask = '\036';
                    break;

                default:
                    mask = 'N';
                    break;
                }
                chars[pos] = (char)(ch ^ mask);
                pos++;
            }
            String value = (new String(chars)).intern();
            switch(index)
            {
            case 0:
                strings[index] = value;
                index = 1;
                text = "";
                break;

            case 1:
                strings[index] = value;
                index = 2;
                text = "";
                break;

            case 2:
                strings[index] = value;
                index = 3;
                text = "";
                break;

            case 3:
                strings[index] = value;
                index = 4;
                text = "";
                break;

            case 4:
                strings[index] = value;
                index = 5;
                text = "";
                break;

            case 5:
                strings[index] = value;
                index = 6;
                text = "";
                break;

            case 6:
                strings[index] = value;
                index = 7;
                text = "";
                break;

            case 7:
                strings[index] = value;
                index = 8;
                text = "";
                break;

            case 8:
                strings[index] = value;
                index = 9;
                text = "";
                break;

            case 9:
                strings[index] = value;
                index = 10;
                text = "";
                break;

            case 10:
                strings[index] = value;
                index = 11;
                text = "";
                break;

            case 11:
                strings[index] = value;
                index = 12;
                text = "";
                break;

            case 12:
                strings[index] = value;
                index = 13;
                text = "";
                break;

            case 13:
                strings[index] = value;
                index = 14;
                text = "";
                break;

            case 14:
                strings[index] = value;
                index = 15;
                text = "";
                break;

            case 15:
                strings[index] = value;
                index = 16;
                text = "";
                break;

            case 16:
                strings[index] = value;
                index = 17;
                text = "";
                break;

            case 17:
                strings[index] = value;
                index = 18;
                text = "";
                break;

            case 18:
                strings[index] = value;
                index = 19;
                text = "";
                break;

            case 19:
                strings[index] = value;
                break label0;
            }
        } while(true);
        messages = strings;
    }

    /**
     * Used when the token's bytes are already in an array. init validates the range and stores it.
     */
    protected Krb5WrapToken2(int type, byte buffer[], int start, int len, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey sessionKey, byte flagBytes[])
        throws GSSException
    {
        super(type, prop, seqNumber, isInitiator, sessionKey, flagBytes);
        init(buffer, start, len, flagBytes);
    }

    /**
     * Leaves data, offset, length and mic unset, so the bytes must reach the token another way, as
     * the stream subclass does through its own duplicate.
     */
    protected Krb5WrapToken2(int type, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey sessionKey, byte flagBytes[])
        throws GSSException
    {
        super(type, prop, seqNumber, isInitiator, sessionKey, flagBytes);
    }

    /**
     * Used only by decodeToken, to build a type 3 token from a parsed header and checksum.
     */
    private Krb5WrapToken2(int type, byte buffer[], int start, int len, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey sessionKey, byte headerBytes[], byte checksumBytes[], 
            byte flagBytes[])
        throws GSSException
    {
        super(type, prop, seqNumber, isInitiator, sessionKey, headerBytes, checksumBytes, flagBytes);
        init(buffer, start, len, flagBytes);
    }

    private void init(byte buffer[], int start, int len, byte flagBytes[])
        throws GSSException
    {
        try
        {
            if(buffer == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
            data = buffer;
            offset = start;
            length = len;
            // keep a private copy unless the whole buffer is the data
            if(start != 0 || buffer.length - start != len)
            {
                // A range running past the array end throws FAILURE with all three numbers. For
                // example, length 10, start 8 and len 5 gives 10 - 8 = 2 < 5.
                if(buffer.length - start < len)
                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                        new Integer(buffer.length), new Integer(start), new Integer(len)
                    });
                byte copy[] = new byte[len];
                System.arraycopy(buffer, start, copy, 0, len);
                data = copy;
                offset = 0;
            }
            // Null flagBytes keep whatever flags the superclass set.
            if(flagBytes != null)
                flags = flagBytes;
            // Here mic gets its own copy even when data shares the caller's array, so what finish
            // returns does not change with later writes to that array.
            if(tokenType == 3)
            {
                mic = new byte[length];
                System.arraycopy(data, offset, mic, 0, length);
            }
        }
        catch(GSSException e)
        {
            throw e;
        }
    }

    @Override
    byte[] getToken()
        throws GSSException
    {
        try
        {
            // Only type 1 tokens can produce output; any other type gets UNAVAILABLE.
            if(tokenType != 1)
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[15], new Integer[] {
                    new Integer(tokenType)
                });
            if(debugLog.on(6))
            {
                debugLog.out(6, messages[17] + length + messages[16] + offset + messages[14]);
                debugLog.out(6, data);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte header[] = buildHeader();
            output.write(header);
            // Key usage is 25 for the initiator and 23 for the acceptor. feed uses the reverse
            // mapping because it checks checksums made by the peer.
            int usage = initiator ? 25 : 23;
            // The token is the header followed by the checksum; the message data itself is not
            // written into it.
            output.write(computeChecksum(header, data, key, usage, true));
            return output.toByteArray();
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception ex)
        {
            // Any non-GSS exception from building the header, checksumming or writing is reported
            // as FAILURE carrying its toString text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new String[] {
                ex.toString()
            });
        }
        return null;
    }

    @Override
    Krb5Token duplicate()
        throws GSSException
    {
        try
        {
            // Only type 2 tokens may be duplicated.
            if(tokenType != 2)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] {
                    new Integer(tokenType)
                });
            if(debugLog.on(10))
            {
                debugLog.out(10, messages[3]);
                debugLog.out(10, data);
            }
            // Decodes the stored array as it is, which holds exactly the caller's range because
            // init either copied or shared just that range.
            return decodeToken(data);
        }
        catch(GSSException e)
        {
            throw e;
        }
    }

    protected Krb5Token decodeToken(byte token[])
        throws GSSException
    {
        try
        {
            // parseHeader splits the token into header, sequence number field, trailer and flags.
            Krb5TokenParts parts = parseHeader(token);
            // The sequence number comes from its unencrypted field, using the initiator flag and
            // session key.
            int seqNumber = (new SeqNumberCipher()).decodeUnencrypted(parts.getSeqNumber(), initiator, key);
            // MessageProp(false) marks the result as carrying no confidentiality.
            MessageProp prop = new MessageProp(false);
            // Passing start 0 and the full length makes init keep the token without copying, while
            // its type 3 branch still copies the bytes into mic.
            return new Krb5WrapToken2(3, token, 0, token.length, prop, seqNumber, initiator, key, parts.getHeader(), parts.getTrailer(), parts.getFlags());
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception ex)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new String[] {
                ex.toString()
            });
        }
        return null;
    }

    @Override
    void feed(byte buffer[], int start, int len)
        throws GSSException
    {
        try
        {
            // Only type 3 tokens can verify; any other type gets UNAVAILABLE.
            if(tokenType != 3)
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[10], new Integer[] {
                    new Integer(tokenType)
                });
            // An out-of-range start or len makes arraycopy throw IndexOutOfBoundsException, which
            // passes out unchanged because only GSSException is caught.
            byte chunk[] = new byte[len];
            System.arraycopy(buffer, start, chunk, 0, len);
            // Usage is the reverse of getToken's, since the checksum under test was made by the
            // other side.
            int usage = initiator ? 23 : 25;
            // The checksum is recomputed from the inherited trailer and this chunk. No state is
            // kept between calls, so a match depends on this chunk alone.
            byte checksum[] = computeChecksum(trailer, chunk, key, usage, true);
            if(debugLog.on(10))
            {
                debugLog.out(10, messages[6] + Thread.currentThread().getName() + messages[5]);
                debugLog.out(10, messages[7]);
                debugLog.out(10, checksum);
                debugLog.out(10, messages[12]);
                debugLog.out(10, chunk);
                debugLog.out(10, messages[8]);
                debugLog.out(10, messages[11] + usage);
            }
label0:
            {
                // Arrays.equals also fails when the lengths differ or exactly one side is null. A
                // mismatch breaks out of the block to the BAD_MIC throw, and a match returns at
                // once.
                if(!Arrays.equals(checksum, payload))
                {
                    if(debugLog.on(10))
                    {
                        debugLog.out(10, messages[4]);
                        debugLog.out(10, payload);
                        debugLog.out(10, checksum);
                    }
                    break label0;
                }
                return;
            }
        }
        catch(GSSException e)
        {
            throw e;
        }
        // Reached only when the recomputed checksum differs from payload.
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[9]);
    }

    @Override
    byte[] finish()
        throws GSSException
    {
        try
        {
            // Returns the mic array itself, not a copy, so every caller shares it.
            if(tokenType == 3)
                return mic;
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[18], new Integer[] {
                new Integer(tokenType)
            });
        }
        catch(GSSException e)
        {
            throw e;
        }
        return null;
    }

}
