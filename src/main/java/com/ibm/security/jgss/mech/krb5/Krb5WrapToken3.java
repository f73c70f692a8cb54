/*
 * Builds and reads Kerberos wrap tokens: a sender-side object (loc 1) seals caller data, a
 * receiver-side object (loc 2) parses and verifies an incoming token, and parsing yields a third
 * object (loc 3) that only holds the recovered user bytes for getToken. wrap and parseToken lay
 * out the checksummed plaintext the same way (tokenPrefix, header, 8 random bytes, user data, one
 * trailing byte), so the checksum and the 8-byte confounder must stay in step on both sides. Keys
 * for sealing come from deriveKey, which mixes the session key with sequence-number bytes, and the
 * checksum comes from computeChecksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken3
  extends Krb5ContextBase
{
  private static final byte TOKEN_TYPE_FLAG = 1;
  private static final int KEY_USAGE = 1;
  private static final int CHECKSUM_LENGTH = 8;
  private static final byte KEY_MASK = -16;
  private static final byte[] tokenPrefix;
  
  private byte[] tokenData;
  private int tokenOffset;
  private int tokenLength;
  private byte[] token;
  private Debug debug = new Debug();
  
  private static final String[] messages;

  static
  {
    String[] table = new String[20];
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int index = 0; index < table.length; index++) {
      table[index] = decode(encoded[index]);
    }
    messages = table;
    // Computed once at class load; every checksum input in wrap and parseToken begins with these
    // bytes.
    tokenPrefix = CryptoHelper.usageBytes(13);
  }
  
  // Strings are stored XOR-masked with a five-value repeating key.
  private static String decode(String encoded)
  {
    char[] buf = encoded.toCharArray();
    for (int pos = 0; pos < buf.length; pos++) {
      int key;
      switch (pos % 5) {
        case 0:
        key = 80;
        break;
        case 1:
        key = 116;
        break;
        case 2:
        key = 86;
        break;
        case 3:
        key = 100;
        break;
        default:
        key = 95;
      }
      buf[pos] = (char)(buf[pos] ^ key);
    }
    return new String(buf).intern();
  }
  
  /**
   * Holds the span pInBuf[pOffset, pOffset+pLen) as the token data, copying it into an exactly
   * sized array unless it already covers the whole buffer, so tokenOffset is 0 afterwards in
   * either case.
   */
  protected Krb5WrapToken3(int role, byte[] pInBuf, int pOffset, int pLen, MessageProp msgProp, int seqNumber, boolean localInitiator, EncryptionKey key, ContextOptions options)
    throws GSSException
  {
    super(role, msgProp, seqNumber, localInitiator, key, options);
    if (pInBuf == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14]);
    }
    try {
      tokenData = pInBuf;
      tokenOffset = pOffset;
      tokenLength = pLen;
      // For example, a 10-byte buffer with offset 2 and length 5 is copied into a new 5-byte
      // array, while offset 2 and length 9 fails below because only 8 bytes remain.
      if ((pOffset != 0) || (pInBuf.length - pOffset != pLen)) {
        if (pInBuf.length - pOffset < pLen) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new Integer[] { new Integer(pInBuf.length), new Integer(pOffset), new Integer(pLen) });
        }
        byte[] exactData = new byte[pLen];
        System.arraycopy(pInBuf, pOffset, exactData, 0, pLen);
        
        tokenData = exactData;
        tokenOffset = 0;
      }
      
      // A loc 3 object is the result of parseToken; it keeps a private copy of the user bytes that
      // getToken hands back.
      if (role == 3) {
        token = new byte[tokenLength];
        System.arraycopy(tokenData, tokenOffset, token, 0, tokenLength);
      }
    } catch (GSSException ae) {
      throw ae; }
  }
  
  protected Krb5WrapToken3(int role, MessageProp msgProp, int seqNumber, boolean localInitiator, EncryptionKey key, ContextOptions options)
    throws GSSException
  {
    super(role, msgProp, seqNumber, localInitiator, key, options);
  }
  
  @Override
  byte[] getToken()
    throws GSSException
  {
    {
      // Only result objects made by parseToken hold recovered data; every other loc is rejected.
      if (loc == 3) {
        return token;
      }
    }
    
    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new Integer[] { new Integer(loc) });
    return null;
  }
  
  @Override
  byte[] wrap()
    throws GSSException
  {
    if (loc != 1) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { new Integer(loc) });
      return null;
    }
    try {
      if (debug.on(6)) {
        debug.out(6, messages[3] + tokenLength + messages[2] + tokenOffset + messages[4]);
        debug.out(6, tokenData);
      }
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] genericHeader = getTokenHeader();
      
      // Layout: tokenPrefix, header, 8-byte random confounder, user data, then a single trailing
      // byte set to 1; the extra 9 bytes are what parseToken strips back off.
      byte[] unwrapToken = new byte[tokenPrefix.length + genericHeader.length + 8 + tokenData.length + 1];
      
      System.arraycopy(tokenPrefix, 0, unwrapToken, 0, tokenPrefix.length);
      
      int offset = tokenPrefix.length;
      System.arraycopy(genericHeader, 0, unwrapToken, offset, genericHeader.length);
      
      offset += genericHeader.length;
      System.arraycopy(RandomBytes.generate(8), 0, unwrapToken, offset, 8);
      
      offset += 8;
      
      System.arraycopy(tokenData, tokenOffset, unwrapToken, offset, tokenLength);
      
      unwrapToken[(offset + tokenLength)] = 1;
      
      // The checksum covers the plaintext including prefix and header, and also keys the
      // sequence-number MAC, so receivers must verify it against the same layout.
      byte[] checksum = computeChecksum(sessionKey, unwrapToken);
      
      SeqNumberMac seqNumberMAC = new SeqNumberMac(localInitiator, checksum, sessionKey);
      
      byte[] snBytes = seqNumberMAC.createMac(sequenceNumber);
      
      byte[] token = null;
      byte[] data = null;
      
      // The bytes mixed into the sealing key differ by mode: the plain 4-byte big-endian sequence
      // number, or the MAC-protected sequence bytes that are also sent on the wire.
      if (!GSSUtil.is2478Behavior()) {
        data = new byte[4];
        Krb5Token.writeIntBE(sequenceNumber, data);
      } else {
        data = snBytes;
      }
      
      token = sealPayload(sessionKey, data, unwrapToken, msgProp.getPrivacy());
      // sealPayload drops the first 12 bytes, so this length holds only when tokenPrefix plus the
      // header total 12 bytes; for 5 data bytes the sealed part must be 14 bytes.
      int expectedLength = 8 + tokenData.length + 1;
      if (token.length != expectedLength) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new Integer[] { new Integer(token.length), new Integer(expectedLength) });
      }
      
      // Wire order is header, sequence bytes, checksum, sealed payload; parseFields is expected to
      // split the token back in this order.
      bos.write(genericHeader);
      bos.write(snBytes);
      bos.write(checksum);
      bos.write(token);
      
      return addGSSHeader(bos.toByteArray());
    } catch (GSSException ae) {
      throw ae;
    } catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new String[] { e.toString() });
    }
    
    return null;
  }
  
  @Override
  Krb5Token unwrap()
    throws GSSException
  {
    if (loc != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new Integer[] { new Integer(loc) });
    }
    
    if (debug.on(10)) {
      debug.out(10, messages[10] + tokenLength + messages[11] + tokenOffset + messages[12]);
      debug.out(10, tokenData);
    }
    
    // Strips the outer GSS framing from the stored span before the fields are parsed.
    byte[] inBuf = removeGSSHeader(tokenData, tokenOffset, tokenLength);
    
    return parseToken(inBuf);
  }
  
  /**
   * Decodes the sequence number with the received checksum, recovers the plaintext (decrypting
   * only for token id 7), recomputes the checksum over prefix, header and plaintext, and on a
   * match returns a loc 3 token carrying the user data and a MessageProp reflecting whether
   * privacy was used.
   */
  protected Krb5Token parseToken(byte[] inBuf)
    throws GSSException
  {
    try
    {
      ParsedToken parsedToken = parseFields(inBuf);
      SeqNumberMac seqNumberMac = new SeqNumberMac(localInitiator, parsedToken.getChecksum(), sessionKey);
      
      int seqNumber = seqNumberMac.decodeSeqNumber(parsedToken.getSeqNumberBytes());
      
      byte[] unwrapToken = null;
      boolean privacyOn = true;
      
      int tokenIdentifier = parsedToken.getTokenId();
      if (tokenIdentifier == 7) {
        byte[] data = null;
        
        // Must mirror wrap: the key is derived from the same bytes the sender used, either the
        // decoded number re-encoded big-endian or the raw received sequence bytes.
        if (!GSSUtil.is2478Behavior()) {
          data = new byte[4];
          
          Krb5Token.writeIntBE(seqNumber, data);
          unwrapToken = decrypt(sessionKey, data, parsedToken.getData());
        } else {
          unwrapToken = decrypt(sessionKey, parsedToken.getSeqNumberBytes(), parsedToken.getData());
        }
      } else if (tokenIdentifier == 9) {
        unwrapToken = parsedToken.getData();
        privacyOn = false;
      } else {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7], new Integer[] { new Integer(tokenIdentifier) });
      }
      
      // Drops the 8-byte confounder and the trailing byte; a 20-byte plaintext gives 11 user bytes
      // taken from index 8.
      byte[] userBuffer = new byte[unwrapToken.length - 8 - 1];
      
      System.arraycopy(unwrapToken, 8, userBuffer, 0, userBuffer.length);
      
      byte[] header = parsedToken.getHeader();
      byte[] toBeChecksummedData = new byte[tokenPrefix.length + header.length + unwrapToken.length];
      
      System.arraycopy(tokenPrefix, 0, toBeChecksummedData, 0, tokenPrefix.length);
      
      int offset = tokenPrefix.length;
      System.arraycopy(header, 0, toBeChecksummedData, offset, header.length);
      
      offset += header.length;
      System.arraycopy(unwrapToken, 0, toBeChecksummedData, offset, unwrapToken.length);
      
      byte[] computedChecksum = computeChecksum(sessionKey, toBeChecksummedData);
      
      // Any mismatch in prefix, header, confounder, data or trailing byte fails here as a bad MIC
      // before any data is returned.
      if (!Arrays.equals(computedChecksum, parsedToken.getChecksum()))
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[6]);
      MessageProp msgProp = new MessageProp(false);
      msgProp.setPrivacy(privacyOn);
      return new Krb5WrapToken3(3, userBuffer, 0, userBuffer.length, msgProp, seqNumber, localInitiator, sessionKey, createOptions(tokenIdentifier, sessionKey));

    }
    catch (GSSException ae)
    {
      throw ae; } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new String[] { e.toString() });
    }
    return null;
  }
  
  private byte[] sealPayload(EncryptionKey mKey, byte[] snData, byte[] buf, boolean privacyOn) throws Exception
  {
    // Removes the leading 12 bytes of the assembled buffer, keeping the confounder, data and
    // trailing byte; without privacy these are sent unencrypted.
    byte[] res = new byte[buf.length - 0xC];
    System.arraycopy(buf, 12, res, 0, res.length);
    if (!privacyOn) {
      return res;
    }
    
    byte[] derivedKey = deriveKey(mKey, snData);
    byte[] sealedData = CryptoHelper.crypt(derivedKey, res, 0, res.length, true);
    
    return sealedData;
  }
  
  private byte[] decrypt(EncryptionKey encKey, byte[] snData, byte[] data) throws Exception
  {
    byte[] derivedKey = deriveKey(encKey, snData);
    
    byte[] decryptedData = CryptoHelper.crypt(derivedKey, data, 0, data.length, false);
    
    // Decrypted plaintext needs at least the 8-byte confounder plus the trailing byte, otherwise
    // parseToken could not size the user buffer.
    int minLength = 9;
    if (decryptedData.length < minLength) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] { new Integer(decryptedData.length), new Integer(minLength) });
    }
    
    return decryptedData;
  }
  
  private byte[] deriveKey(EncryptionKey mKey, byte[] snData)
    throws Exception
  {
    byte[] keyBytes = mKey.getBytes();
    byte[] copiedKeyBytes = new byte[keyBytes.length];
    // Each key byte is XORed with 0xF0 (the mask keeps the low eight bits), e.g. 0x12 becomes
    // 0xE2, so the sealing key differs from the session key used for checksums.
    for (int i = 0; i < keyBytes.length; i++) {
      copiedKeyBytes[i] = ((byte)((keyBytes[i] ^ 0xFFFFFFF0) & 0xFF));
    }
    
    EncryptionKey copiedKey = new EncryptionKey(copiedKeyBytes, mKey.getKeyType(), mKey.getKeyVersionNumber());
    
    // The sequence-number bytes vary per message, so each token is sealed under its own derived
    // key.
    ChecksumKeyDeriver deriver = new ChecksumKeyDeriver(copiedKey, snData, 0);
    
    byte[] derivedKey = deriver.deriveKey();
    
    return derivedKey;
  }
  
  /**
   * Hashes the data, derives a signing key by HMAC of the session key with SIGN_KEY_CONSTANT,
   * HMACs the digest with it and keeps the first 8 bytes; a MAC shorter than 8 bytes is an error.
   */
  private byte[] computeChecksum(EncryptionKey mKey, byte[] data) throws Exception
  {
    MessageDigest messageDigest = MessageDigest.getInstance(messages[17]);
    
    data = messageDigest.digest(data);
    
    Mac mac = Mac.getInstance(messages[16]);
    byte[] derivedKey = CryptoHelper.hmac(mac, mKey.getBytes(), CryptoHelper.SIGN_KEY_CONSTANT);
    
    derivedKey = CryptoHelper.hmac(mac, derivedKey, data);
    
    if (derivedKey.length > 8) {
      byte[] finalDerivedKeyArr = new byte[8];
      System.arraycopy(derivedKey, 0, finalDerivedKeyArr, 0, 8);
      derivedKey = finalDerivedKeyArr;
    } else if (derivedKey.length != 8) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new Integer[] { new Integer(derivedKey.length), new Integer(8) });
    }
    
    return derivedKey;
  }
}
