/*
 * Represents a wrap-style Kerberos token whose encoded bytes are read from an InputStream instead
 * of being held in an array. The constructor only checks and stores the stream, leaving the
 * inherited data fields unset. So duplicate reads the token from the stream and passes its bytes
 * to the inherited decodeToken, which returns a new type 3 verification token. The static block
 * fills the message table once, at class load, before any constructor can throw with it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken2 extends Krb5WrapToken2 {
    private InputStream stream;
    /**
     * Message texts used when throwing, indexed 0 and 1, filled by the static block below.
     */
    private static final String messages[];

    static {
        // Each literal becomes its message by XORing every character with a mask chosen by its
        // position mod 5, so position 7 uses the mask for 7 % 5 = 2. The index switch stores the
        // result at slot 0, then slot 1, and leaves the loop after the last slot.
        String strings[] = new String[2];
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
                    mask = '>';
                    break;

                case 1:
                    mask = 'i';
                    break;

                case 2:
                    mask = '1';
                    break;

                case 3:
                    mask = 'a';
                    break;

                default:
                    mask = 'L';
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
                break label0;
            }
        } while(true);
        messages = strings;
    }

    protected Krb5StreamWrapToken2(int type, InputStream input, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey sessionKey, byte flagBytes[])
        throws GSSException
    {
        super(type, prop, seqNumber, isInitiator, sessionKey, flagBytes);
        // A null stream is rejected here because duplicate depends on it later.
        if(input != null)
            stream = input;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
    }

    @Override
    Krb5Token duplicate()
        throws GSSException
    {
        try
        {
            // Only type 2 tokens, the ones built to be decoded, may be duplicated. Any other type
            // raises FAILURE carrying the type number.
            if(tokenType != 2)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                    new Integer(tokenType)
                });
        }
        catch(GSSException e)
        {
            throw e;
        }
        // The bytes come from the stream given to the constructor, not from the inherited data
        // array, which this class never sets.
        byte tokenBytes[] = extractMechTokenStream(stream);
        return decodeToken(tokenBytes);
    }
}
