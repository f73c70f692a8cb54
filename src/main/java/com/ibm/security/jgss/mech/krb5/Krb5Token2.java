/*
 * Builds and reads Kerberos V5 context-setup tokens, each a 2-byte token id followed by the ASN.1
 * encoding of an AP-REQ, an AP-REP or a KRB-ERROR. A token is created from a ready message, from
 * the credentials and options needed to build a fresh AP-REQ, or from raw bytes. getToken
 * serializes the first two kinds, and duplicate turns raw bytes back into a message-holding token
 * by dispatching on the id. buildChecksumData and parse write and read the authenticator checksum
 * data. Most operations first check tokenVersion and messageType and throw a GSSException when
 * either does not match.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/*
 * Kerberos V5 token carrying an AP-REQ, an AP-REP or a KRB-ERROR,
 * prefixed by a 2-byte token id.
 */
class Krb5Token2 extends Krb5Token {

    static final byte zeroByte = (byte)0x00;
    
    // Checksum type of the authenticator checksum carrying the GSS-API data
    public static final int checksumType = 0x8003;
    //
    // Length of the fixed part of the checksum data
    public static final int headerLength = 24;		//sizeof(channelBindingLength) + channel binding hash + sizeof(flags)
    /**
     * Size of the channel binding hash; buildChecksumData writes it as the length prefix, and
     * parse rejects any other prefix value.
     */
    public static final int channelBindingLength = 16;
    
    /**
     * Only the first tokenIdLength bytes are written, and duplicate compares whole 2-byte arrays
     * with Arrays.equals, so both bytes must match.
     */
    public final static byte[] apReqId = {0x01, zeroByte};
    public final static byte[] apRepId = {0x02, zeroByte};
    public final static byte[] krbErrorId = {0x03, zeroByte};
    
    public static final int tokenIdLength = 2;
    /**
     * messageType takes one of these values; stateNone is left in place by the byte-array
     * constructor, so the message accessors throw on such a token until duplicate replaces it.
     */
    static final int stateNone = 0, stateApReq = 1, stateApRep = 2, stateKrbError = 3;

    /**
     * At most one of apRep, apReq and krbError is set by a constructor, matching messageType;
     * getToken may later fill apReq for the credentials-based constructor.
     */
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    
    /**
     * rawBytes keeps the caller's array itself, while encoded holds a copy of only the requested
     * slice.
     */
    private byte[] rawBytes = null;
    private int messageType = 0;
    
    private APOptions apOptions = null;
    private int sequenceNumber = 0;
    /**
     * When null, buildChecksumData writes ChannelBindingHash.emptyHash() instead of a computed
     * hash.
     */
    private ChannelBindingHash channelBindings = null;
    /**
     * Despite its name, parse fills this with the 16-byte channel binding hash read from the
     * checksum data.
     */
    private byte[] apReqBytes = null;
    private int flags = 0;
    private KRBCred cred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    private byte[] encoded = null;
    private EncryptionKey subSessionKey = null;
    /**
     * Set only to 1, 2 or 3 by the constructors; getToken requires 1, duplicate requires 2, and
     * the checksum-data getters require 3.
     */
    private int tokenVersion;
    
    // Messages, stored XOR-encoded
    private static final String[] messages;

    static {
        // Each entry is decoded once at class load, so messages has the same length and index
        // order as this array.
        String[] encodedMessages = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        messages = new String[encodedMessages.length];
        for (int i = 0; i < encodedMessages.length; i++) {
            messages[i] = decodeMessage(encodedMessages[i]);
        }
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so the key sequence repeats
     * every five characters; applying the same routine twice restores the input.
     */
    private static String decodeMessage(String encodedMessage) {
        char[] chars = encodedMessage.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes the decoded text share one canonical String instance.
        return new String(chars).intern();
    }
    
    // Creates a new instance of KerberosToken that builds an APReq from the credentials
    Krb5Token2(int version, APOptions apOptions, Credentials credentials,
	       int sequenceNumber, ChannelBindingHash channelBindings, int flags, 
	       KRBCred cred, EncryptionKey subSessionKey) throws GSSException  {
    	
    	// Any version outside 1..3 throws before the fields are set, so no half-built token
    	// escapes.
    	if ((version == 1) || (version == 2) || (version == 3))
    		this.tokenVersion = version;
    	else
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[18], new Integer[]{new Integer(version)});
    	// apReq stays null here, which tells getToken to build the AP-REQ from the stored
    	// credentials on its first call.
    	messageType = stateApReq;
    	
    	this.apOptions = apOptions; 
    	this.credentials = credentials;
    	this.sequenceNumber = sequenceNumber;
    	this.channelBindings = channelBindings;
    	this.flags = flags;
    	this.cred = cred;
    	this.subSessionKey = subSessionKey;
    }
    
    // Creates a new instance of KerberosToken with an APReq
    Krb5Token2(int version, APReq apReq) throws GSSException  {
    	
    	if ((version == 1) || (version == 2) || (version == 3))
    		this.tokenVersion = version;
    	else
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[19], new Integer[]{new Integer(version)});
        this.apReq = apReq;
        messageType = stateApReq;

    }
    
    // Creates a new instance of KerberosToken with an APRep
    Krb5Token2(int version, APRep apRep) throws GSSException {
    	if ((version == 1) || (version == 2) || (version == 3))
    		this.tokenVersion = version;
    	else
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[17], new Integer[]{new Integer(version)});
        this.apRep = apRep;
        messageType = stateApRep;
    }
    
    // Creates a new instance of KerberosToken with a krb_error
    Krb5Token2(int version, KRBError krbError) throws GSSException {
    	if ((version == 1) || (version == 2) || (version == 3))
    		this.tokenVersion = version;
    	else
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[9], new Integer[]{new Integer(version)});
        this.krbError = krbError;
        messageType = stateKrbError;
    }
    
    // Creates a new instance of KerberosToken from a byte array
    Krb5Token2(int version, byte token[], int offset, int len) throws GSSException {
    	// Unlike the other constructors this one leaves messageType at stateNone; the bytes must
    	// be run through duplicate to obtain a usable message token.
    	if ((version == 1) || (version == 2) || (version == 3))
    		this.tokenVersion = version;
    	else
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[0], new Integer[]{new Integer(version)});
        this.rawBytes = token;
        // Copies len bytes starting at offset; the copy throws if offset plus len runs past the
        // end of token.
        encoded = new byte[len];
        System.arraycopy(rawBytes, offset, encoded, 0, len);
    }
    
    // Encodes the token; a newly built APReq is kept for reuse
    @Override
    byte[] getToken() throws GSSException {
    	
    	// Serialization proceeds only for tokens created with version 1; any other version throws
    	// immediately.
    	if (tokenVersion != 1)
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[30], new Integer[]{new Integer(tokenVersion)});		
    	
    	byte[] temporary = null;
    	byte[] encoding = null;
    	
    	try {
    		if (messageType == stateApReq) {
    			temporary = apReqId;
    			// Once an APReq exists, whether supplied or built on an earlier call, it is
    			// re-encoded as is, so repeated calls yield the same authenticator, time and
    			// sequence number.
    			if (apReq != null) {
    				encoding = apReq.asn1Encode();
    			} else {
    				// Checksum data is built first because a failure there aborts the token before
    				// any time is taken or encryption is done.
    				byte[] checksumData = buildChecksumData();

    				// One timestamp supplies both the authenticator time and its microsecond
    				// field, keeping the two consistent.
    				KerberosTime functionTime = new KerberosTime(true);
    				
    				// Realm fallback order: the client principal's realm, then the configured
    				// default realm, then the server principal's realm if the default cannot be
    				// obtained.
    				Realm functionRealm = credentials.getClient().getRealm();
    				if (functionRealm == null) {
    					try {
    						String defaultRealm = Config.getInstance().getDefaultRealm();
    						functionRealm = new Realm(defaultRealm);
    					} catch(RealmException e) {
    						functionRealm = null; //default realm is not set.
    					} catch(KrbException e) {
    						functionRealm = null; //default realm is not set.
    					}
    					// Both exception paths and a successful lookup can leave functionRealm
    					// null here, so the server realm is the last resort.
    					if (functionRealm == null) //Either default realm is not set or some fatal error...
    						functionRealm = credentials.getServer().getRealm(); //Use server realm
    				}
					
    				// The checksum carries the GSS-API data directly under checksumType rather
    				// than a digest of it.
    				Checksum authChecksum = new Checksum(checksumData, checksumType);
    				
					// The sub-session key and sequence number come from the constructor unchanged;
					// the authenticator is kept in a field so getAuthenticator can return it
					// afterwards.
					authenticator = new Authenticator(	functionRealm,
														credentials.getClient(), 
														authChecksum, 
														functionTime.getMicroSeconds(), 
														functionTime,
														subSessionKey,
														new Integer(sequenceNumber), 
														null
													);
					
					EncryptedData encAuthenticator = null;
    				// The authenticator is encrypted with the session key of the credentials'
    				// ticket, so only the ticket's service can read it.
    				EncryptionKey functionSessionKey = credentials.getSessionKey();
					if (EncryptedData.isDesEncType(functionSessionKey.getEType()))
    					encAuthenticator = new EncryptedData(functionSessionKey,
                                                             authenticator.asn1Encode(),
                                                             11);
    				else 
    					encAuthenticator = new EncryptedData(functionSessionKey,
                                                             authenticator.asn1Encode(),
                                                             11);
					// Keeping the built APReq in the field is what makes later getToken calls
					// reuse it.
					apReq = new APReq(apOptions, credentials.getTicket(), encAuthenticator);
					encoding = apReq.asn1Encode();
    			}
    		} else if (messageType == stateApRep && apRep != null) {
    			temporary = apRepId;
    			encoding = apRep.asn1Encode();
    		} else if (messageType == stateKrbError && krbError != null) {
    			temporary = krbErrorId;
    			encoding = krbError.asn1Encode();
    		} else {
    			I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[28], new Integer[]{new Integer(messageType)});
    		}
    		
    		// Output is the token id followed directly by the encoded message; for an AP-REQ of
    		// 500 encoded bytes the result is 502 bytes.
    		ByteArrayOutputStream tbuffer = new ByteArrayOutputStream();
    		// Write the 2-byte Token ID
    		tbuffer.write(temporary, 0, tokenIdLength);
    		// Write the ASN1 encoded message
    		tbuffer.write(encoding, 0, encoding.length);
    		return tbuffer.toByteArray();
    	} catch (GSSException gsse) {
    		throw gsse;
    	} catch (KrbException ke) {
    		I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[27], new String[]{ke.toString()});
    	} catch (Exception ex) {   		
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[29], new String[]{ex.toString()});
    	}
    	
    	// Reached only if throwGSSException returns without throwing.
    	return null;
    }
        
    @Override
    Krb5Token duplicate() throws GSSException {
    	// Parsing proceeds only for tokens created with version 2; the returned token is always
    	// version 3, which the checksum-data getters require.
    	if (tokenVersion != 2)
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[13], new Integer[]{new Integer(tokenVersion)});		
    	
		try {
			// Splits encoded into the 2-byte id and the rest; an encoded array shorter than 2
			// bytes makes these copies fail, and that is reported through the generic handler.
			byte[] tokenId = new byte[tokenIdLength];
			System.arraycopy(encoded, 0, tokenId, 0, tokenId.length);
			
			byte[] tokenBody = new byte[encoded.length - tokenIdLength];
			System.arraycopy(encoded, tokenIdLength, tokenBody, 0, tokenBody.length);
			
			// The id alone chooses the ASN.1 decoder, so a body that does not match its id
			// surfaces as a KrbException from that decoder.
			if (Arrays.equals(tokenId, apReqId)) {
				return new Krb5Token2(3, new APReq(tokenBody));
			} else if (Arrays.equals(tokenId, apRepId)) {
				return new Krb5Token2(3, new APRep(tokenBody));
			} else if (Arrays.equals(tokenId, krbErrorId)) {
				return new Krb5Token2(3, new KRBError(tokenBody));       
			} else {        	
				// The unknown id is reported as the two signed byte values concatenated, for
				// example bytes 4 and 0 give "40".
				String tokenIdString = Byte.toString(tokenId[0]) + Byte.toString(tokenId[1]);
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[15], new String[]{tokenIdString});
			}
		} catch(GSSException gsse) {
			throw gsse;
		} catch(KrbException ke) {
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[14], new String[]{ke.toString()});
		} catch(Exception ex) {   		
			I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[12], new String[]{ex.toString()});
		}
		return null;
    }
    
    /**
     * Gets the message type for the input token.
     * @return The message type.
     */
    int getMessageType() {
        return messageType;
    }
    
    /**
     * Gets the APRep for the input token.
     * @return The APRep for the input token.
     */
    APRep getApRep() throws GSSException {
    	// A token holding a different message type throws UNAVAILABLE rather than returning null.
    	if(messageType == stateApRep)
    		return apRep;
    	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[4], new Integer[]{new Integer(messageType)});
    	return null;
    }

    /**
     * Gets the APReq for the input token.
     * @return The APReq for the input token.
     */
    APReq getApReq() throws GSSException {
    	if(messageType == stateApReq)
    		return apReq;
    	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[5], new Integer[]{new Integer(messageType)});
    	return null;
    }

    /**
     * Gets the KrbError for the input token.
     * @return The krbError for the input token.
     */
    KRBError getKrbError() throws GSSException {
    	if (messageType == stateKrbError)
    		return krbError;
    	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[16], new Integer[]{new Integer(messageType)});
    	return null;
    }
    
    /**
     * Not supported; always throws.
     */
    byte[] unsupported() throws GSSException {
    	// Every call throws UNAVAILABLE; the return is reached only if throwGSSException returns.
    	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[8], new String[]{Krb5Token2.messages[7]});	
    	return null;
    }
    
    /**
     * Builds the authenticator checksum data:
     *
     * Length of Bnd:  16
	 * Bnd:
	 * Hash of call-specified "channel bindings"
	 *   (empty hash if no channel binding was specified)
	 * Flags: 32 bits
	 * Deleg:
	 *   (present only if delegated credentials are set)
	 * KRB_CRED
     */
    private byte[] buildChecksumData() throws GSSException {
    	try	{
    		ByteArrayOutputStream o = new ByteArrayOutputStream();
    		byte[] temporary = null;
    		
    		// Write the 4-byte length of channel bindings
    		temporary = intToFourBytes(channelBindingLength);
    		o.write(temporary, 0, temporary.length);
    		
    		// Write the channel bindings
    		if (channelBindings == null) {
    			temporary = ChannelBindingHash.emptyHash();
    		} else {
    			channelBindings.encodeAddresses();
    			temporary = channelBindings.computeHash();
    		}
    		o.write(temporary, 0, temporary.length);
    		
    		// Write the 4-byte flags
    		temporary = intToFourBytes(flags);
    		o.write(temporary, 0, temporary.length);                   
    		
    		// Write the optional KRB_CRED objects
    		if (cred != null) {
    			// Delegation adds a 2-byte option of 1 and a 2-byte length before the KRB_CRED; a
    			// 300-byte KRB_CRED gives 24 + 4 + 300 = 328 bytes in all.
    			temporary = intToBytes(1, 2);
    			o.write(temporary, 0, temporary.length);
    			
    			byte[] tempCred = cred.asn1Encode();
    			// The length is written in 2 bytes, so the layout can only describe a KRB_CRED
    			// encoding up to that width.
    			o.write(intToBytes(tempCred.length, 2), 0, 2);
    			o.write(tempCred, 0, tempCred.length);
    		}
    		
    		return o.toByteArray();
    	} catch(GSSException gsse) {
    		throw gsse;
    	} catch(KrbException ke) {
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[11], new String[]{ke.toString()});
    	} catch(Exception ex) {   
			I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[10], new String[]{ex.toString()});	
    	}
		return null;
    }
    
    /**
     * Parses the authenticator checksum data:
     *
     * Length of Bnd:  4 bytes, must be 16
	 * Bnd: 16 bytes
	 * Flags: 32 bits
	 * Deleg:
	 *   (present only if the data is longer than the fixed part)
	 *   2-byte delegation option, 2-byte length, KRB_CRED
     */
	void parse(byte[] thisToken) throws GSSException {
		// The fixed part is 4 + 16 + 4 = 24 bytes; anything shorter is rejected before any field
		// is read.
		if (thisToken.length < headerLength)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[24], new Integer[]{new Integer(thisToken.length), new Integer(headerLength)});
    	try {
    		int start = 0, length = 0;
    		byte[] temporary = null;

    		// Read and verify the first 4 bytes of the channel bindings
    		length = readIntLE(thisToken);
    		// The length prefix must be exactly 16, so a hash of any other size is treated as a
    		// defective token.
    		if (length != channelBindingLength)
    			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,  Krb5Token2.messages[20]+length+Krb5Token2.messages[22]+channelBindingLength );
    		start += 4; //sizeof(channelBindings length)

    		// Read and store the channel bindings hash
            apReqBytes = new byte[length];
            // The hash occupies bytes 4 through 19, and the flags follow at bytes 20 through 23.
            System.arraycopy(thisToken, start, apReqBytes, 0, apReqBytes.length);
            start += length;
            
    		// Read the flags
    		temporary = new byte[4];
    		System.arraycopy(thisToken, start, temporary, 0, temporary.length);
    		flags = readIntLE(temporary);
            start += 4; //sizeof(flags)
                                            
            // Exactly 24 bytes means no delegation part; cred then keeps whatever value it had
            // before the call.
            if (thisToken.length == headerLength)
            	return;
            
            //
            // Sanity check: 2-byte delegation option + 2-byte credential length
            if (thisToken.length < (headerLength + 2 + 2))
            	I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[23], new Integer[]{new Integer(thisToken.length), new Integer(headerLength + 2 + 2)});            	

            // The delegation option at bytes 24 and 25 is skipped without its value being checked.
            start += 2; //sizeof(delegation option)
            
			byte[] credentialLengthBytes = new byte[2];
			System.arraycopy(thisToken, start, credentialLengthBytes, 0, credentialLengthBytes.length);
			// The credential length is read from bytes 26 and 27, and the KRB_CRED starts at byte
			// 28.
			int credentialLength = readIntLEAt(credentialLengthBytes, 2);
            start += 2; //sizeof(credential length)
            // The declared length must cover the rest of the data exactly; a 128-byte input needs
            // a credential length of 128 - 24 - 4 = 100.
            if (credentialLength != (thisToken.length - headerLength - 4))
            	I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[25], new Integer[]{new Integer(credentialLength), new Integer(thisToken.length - headerLength - 4)});            	
			
            byte[] delegatedCredentials = new byte[credentialLength];
            System.arraycopy(thisToken, start, delegatedCredentials, 0, delegatedCredentials.length);

    	    // A KRB_CRED that fails to decode raises a KrbException, which is reported below with
    	    // its return code.
    	    cred = new KRBCred(delegatedCredentials);
    		    
    	} catch(GSSException gsse) {
    		throw gsse;
    	} catch(KrbException ke) {
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[21], new String[]{ke.toString()});
    	} catch(Exception ex) {  
    		I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[26], new String[]{ex.toString()});
    	}
    }
    
    Authenticator getAuthenticator() throws GSSException {
    	// On a token received from a peer this returns null, because only getToken's AP-REQ
    	// building sets the field.
    	if( messageType != stateApReq )
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[2], new Integer[]{new Integer(messageType)});
    	return authenticator;
    }
    
    int getContextFlags() throws GSSException {
    	// Flags, cred and the channel binding hash are exposed only for AP-REQ tokens of version
    	// 3; they hold values only after parse or a constructor set them.
    	if( messageType != stateApReq || tokenVersion != 3 )
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[3], new Integer[]{new Integer(messageType), new Integer(tokenVersion)});
    	return flags;
    }
    
    KRBCred getCred() throws GSSException {
    	// Returns null when the checksum data had no delegation part or parse was never called.
    	if( messageType != stateApReq || tokenVersion != 3 )
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[1], new Integer[]{new Integer(messageType), new Integer(tokenVersion)});
    	return cred;
    }
    
    byte[] getApReqBytes() throws GSSException {
    	// Returns the 16 channel binding hash bytes stored by parse, or null if parse has not run.
    	if( messageType != stateApReq || tokenVersion != 3 )
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[6], new Integer[]{new Integer(messageType), new Integer(tokenVersion)});
    	return apReqBytes;
    }
}
