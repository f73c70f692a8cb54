package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token whose encoded form is read from an input stream.
 */

class Krb5StreamWrapToken3 extends Krb5WrapToken3
{       


    /**
     * The input stream from which the wrap token is read.
     */
    private InputStream stream;


    /**
     * Creates a <code>Krb5StreamWrapToken3</code> object.  
     */
    protected Krb5StreamWrapToken3 (int loc, InputStream in, MessageProp msgProp, int sequenceNumber, boolean localInitiator, EncryptionKey sessionKey,  ContextOptions options ) throws GSSException {
	
            super (loc, msgProp, sequenceNumber, localInitiator, sessionKey, options);
           
            if (in != null) {
                stream = in;
            } else {
                /* The input stream must not be null before the token can be read from it. */
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
            }
                      
        }
 

@Override
Krb5Token unwrap () throws GSSException {
        
        if (loc != 2)
        	I18NException.throwGSSException(GSSException.FAILURE,0, messages[0], new Integer[] { new Integer(loc) });
            
	/* Read the entire Krb5 message token from the input stream object. */
        byte[] inBuf = readToken(stream);
        
        return parseToken(inBuf);
    } 

/* Message keys, decoded when the class is loaded. */
private static final String[] messages;

static {
        String[] table = new String[2];
        String[] encoded = { "", "" };
        for (int index = 0; index < table.length; index++) {
            table[index] = decode(encoded[index]);
        }
        messages = table;
    }

/* Strings are stored XOR-masked with a five-value repeating key. */
private static String decode (String encoded) {
        char[] buf = encoded.toCharArray();
        for (int pos = 0; pos < buf.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 107;
            }
            buf[pos] = (char) (buf[pos] ^ key);
        }
        return new String(buf).intern();
    }

}
