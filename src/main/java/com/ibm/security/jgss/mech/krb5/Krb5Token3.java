/*
 * Abstract base for wrap and unwrap tokens: static factories choose a concrete subclass from the
 * key's encryption type (17 or 18) and reject any other type with BAD_QOP. Constructors check the
 * token type, key and message properties, and subclasses then stream data through feed and produce
 * the result with finish. The base supplies the fixed 16-byte header layout, both for writing it
 * and for splitting a received token into header, sequence bytes, checksum and flags. parseHeader
 * replaces the instance's flags field with the flags read from the token. Payload and trailer can
 * be read only from type-3 tokens, and MICs are computed through MicComputer with optional debug
 * tracing.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token3
  extends Krb5Token
{
  /**
   * Static and mutable, so every instance shares these two bytes; they open each built header and
   * must match in parseHeader.
   */
  protected static final byte[] tokenId = { 4, 4 };
  /**
   * Per-instance flags byte, replaced by a non-null constructor argument or by parseHeader; the
   * header layout assumes it is exactly one byte long.
   */
  protected byte[] flags = { 0 };
  /**
   * Five 0xFF bytes filling header positions 3 to 7; parseHeader skips them without checking them.
   */
  protected static final byte[] filler = { -1, -1, -1, -1, -1 };
  
  protected int seqNumber;
  protected MessageProp msgProp;
  protected EncryptionKey key;
  /**
   * Passed to MicComputer, so the sender and receiver roles affect the computed MIC.
   */
  protected boolean initiator = true;
  
  protected byte[] payload = null;
  protected byte[] trailer = null;
  /**
   * Only 1, 2 or 3 pass the constructor check; getPayload and getTrailer allow only 3.
   */
  protected int tokenType;
  
  private static final int[] STRING_KEY = { 84, 83, 44, 1, 69 };
  private static final String[] messages;
  
  // Message strings are stored XOR-encoded and decoded once at class load.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    messages = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      messages[index] = decode(encoded[index]);
    }
  }
  
  /**
   * XORs each character with the key entry at its index modulo 5, so the key repeats every five
   * characters, and then interns the result.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
    }
    return new String(chars).intern();
  }
  
  /**
   * The key's encryption type alone decides which subclass is created; all other arguments are
   * passed on unchanged.
   */
  static Krb5Token3 createWrapToken(int tokenType, byte[] data, int offset, int length, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int eType = key.getEType();
    switch (eType)
    {
    case 17: 
      return new Krb5WrapToken(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, flags);
    case 18: 
      return new Krb5WrapToken2(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, flags);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] { new Integer(eType) });
    return null;
  }
  
  /**
   * Like createWrapToken, but builds stream-based tokens that read the incoming token from the
   * stream.
   */
  static Krb5Token3 createUnwrapToken(int tokenType, InputStream in, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int eType = key.getEType();
    switch (eType)
    {
    case 17: 
      return new Krb5StreamWrapToken(tokenType, in, msgProp, seqNumber, initiator, key, flags);
    case 18: 
      return new Krb5StreamWrapToken2(tokenType, in, msgProp, seqNumber, initiator, key, flags);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9], new Integer[] { new Integer(eType) });
    return null;
  }
  
  protected Krb5Token3(int tokenType, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    // The token type is checked first, so an invalid type is reported before a missing key or
    // missing message properties.
    if ((tokenType == 1) || (tokenType == 2) || (tokenType == 3)) {
      this.tokenType = tokenType;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] { new Integer(tokenType) });
    }
    if (key == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);
    }
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14]);
    }
    this.msgProp = msgProp;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.key = key;
    // A null flags argument keeps the default {0}; a non-null array is kept by reference, not
    // copied.
    if (flags != null) {
      this.flags = flags;
    }
  }
  
  protected Krb5Token3(int tokenType, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] trailer, byte[] payload, byte[] flags)
    throws GSSException
  {
    this(tokenType, msgProp, seqNumber, initiator, key, flags);
    this.payload = payload;
    this.trailer = trailer;
  }
  
  protected byte[] buildHeader()
    throws GSSException
  {
    // With a one-byte flags array, positions 0 to 11 are filled (2 id + 1 flags + 5 filler + 4
    // sequence bytes), and positions 12 to 15 stay zero.
    byte[] header = new byte[16];
    
    int offset = 0;
    System.arraycopy(tokenId, 0, header, offset, tokenId.length);
    offset += tokenId.length;
    
    System.arraycopy(flags, 0, header, offset, flags.length);
    offset += flags.length;
    
    System.arraycopy(filler, 0, header, offset, filler.length);
    offset += filler.length;
    
    byte[] seqBytes = new byte[4];
    writeIntLE(seqNumber, seqBytes, 0);
    System.arraycopy(seqBytes, 0, header, offset, seqBytes.length);
    offset += seqBytes.length;
    
    return header;
  }
  
  protected void writeHeader(ByteArrayOutputStream out)
    throws GSSException
  {
    if (out == null) {
      I18NException.throwIllegalArgumentException(messages[8]);
    }
    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }
  
  protected Krb5TokenParts parseHeader(byte[] token)
    throws Exception
  {
    byte[] header = new byte[16];
    // A token shorter than 16 bytes makes this copy throw before any of the checks below.
    System.arraycopy(token, 0, header, 0, 16);
    int offset = 0;
    
    byte[] id = new byte[tokenId.length];
    System.arraycopy(token, offset, id, 0, tokenId.length);
    if (!Arrays.equals(id, tokenId)) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[11]);
    }
    offset += tokenId.length;
    
    byte[] flagBytes = new byte[1];
    System.arraycopy(token, offset, flagBytes, 0, 1);
    offset++;
    flags = flagBytes;
    // Moves past the filler without checking it, which brings offset to 8.
    offset += filler.length;
    
    // Reads eight bytes, positions 8 to 15, so the checksum starts at offset 16.
    byte[] seqBytes = new byte[8];
    System.arraycopy(token, offset, seqBytes, 0, 8);
    offset += 8;
    
    int checksumLength = 0;
    int eType = key.getEType();
    switch (eType)
    {
    case 17: 
      checksumLength = 12;
      break;
    case 18: 
      checksumLength = 12;
      break;
    default: 
      checksumLength = 8;
    }
    // Example: encryption type 17 needs 16 + 12 = 28 bytes, so a 26-byte token fails here; other
    // types need only 24.
    if (offset + checksumLength > token.length) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10]);
    }
    byte[] checksum = new byte[checksumLength];
    System.arraycopy(token, offset, checksum, 0, checksumLength);
    offset += checksumLength;
    
    return new Krb5TokenParts(eType, header, seqBytes, checksum, flagBytes);
  }
  
  byte[] getPayload()
    throws GSSException
  {
    // Only type-3 tokens hold a payload; any other type raises UNAVAILABLE with the type as its
    // argument.
    if (this.tokenType == 3) {
      return this.payload;
    }
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[12], new Integer[] { new Integer(this.tokenType) });
    return null;
  }
  
  int getSeqNumber()
  {
    return this.seqNumber;
  }
  
  MessageProp getMessageProp()
  {
    return this.msgProp;
  }
  
  byte[] getTrailer()
    throws GSSException
  {
    if (this.tokenType == 3) {
      return this.trailer;
    }
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13], new Integer[] { new Integer(this.tokenType) });
    return null;
  }
  
  abstract void feed(byte[] data, int offset, int length)
    throws GSSException;
  
  abstract byte[] finish()
    throws GSSException;
  
  protected byte[] computeChecksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean initiator)
    throws GSSException
  {
    // Same call with the header and data arguments swapped to match computeMic's parameter order.
    return computeMic(data, header, key, usage, initiator);
  }
  
  protected byte[] computeMic(byte[] data, byte[] header, EncryptionKey key, int usage, boolean initiator)
    throws GSSException
  {
    byte[] mic = new MicComputer(data, header, key, initiator, usage).compute();
    // At debug level 10, logs the thread name, the input data, the header, the resulting MIC and
    // the key usage, in that order.
    if (debugLog.on(10))
    {
      debugLog.out(10, messages[7] + Thread.currentThread().getName() + messages[1]);
      debugLog.out(10, messages[6]);
      debugLog.out(10, data);
      debugLog.out(10, messages[3]);
      debugLog.out(10, header);
      debugLog.out(10, messages[5]);
      debugLog.out(10, mic);
      debugLog.out(10, messages[2] + usage);
    }
    return mic;
  }
}
