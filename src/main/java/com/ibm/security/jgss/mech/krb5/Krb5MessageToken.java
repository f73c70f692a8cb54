/*
 * Builds and parses the shared header of Kerberos wrap tokens: a two-byte token id, two option
 * bytes from ContextOptions, and four 0xFF filler bytes. The static factories take the QOP from a
 * MessageProp, plus the session key's encryption type when that QOP is 0, and turn it into a
 * ContextOptions header. They then pick a concrete subclass from the header's algorithm number,
 * for either a byte array or an InputStream. The protected constructor checks the mode, key,
 * MessageProp and header before storing them. Subclasses supply processData and finish, and the
 * token-data, checksum and algorithm getters work only in mode 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5MessageToken extends Krb5Token
{
  /**
   * Written as the first two bytes of every header by buildHeader; parseTokenParts rejects a token
   * whose first two bytes differ.
   */
  protected static final byte[] tokenId = { 1, 1 };
  /**
   * Four 0xFF bytes placed after the option bytes; parseTokenParts skips over them without
   * checking their values.
   */
  protected static final byte[] filler = { -1, -1, -1, -1 };
  protected int qop;
  protected ContextOptions header;
  protected MessageProp msgProp;
  /**
   * The default is overwritten by both constructors, so it only matters before construction
   * finishes.
   */
  protected boolean confidential = true;

  /**
   * The constructor accepts only 1, 2 or 3, and getTokenData, getChecksum and getKeyUsage require
   * 3.
   */
  protected int mode;
  /**
   * Set only by the eight-argument constructor and left null otherwise, and the same holds for
   * checksum.
   */
  protected byte[] tokenData = null;
  protected byte[] checksum = null;
  private static Debug debug = new Debug();
  /**
   * Each entry is picked by index at one error or debug site and passed as a message key to
   * I18NException or Debug.
   */
  private static final String[] messages;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    messages = new String[encoded.length];
    for (int idx = 0; idx < encoded.length; idx++) {
      messages[idx] = decode(encoded[idx]);
    }
  }

  // Message keys are stored masked with a repeating five-value XOR pattern
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 5) {
      case 0:
        mask = 52;
        break;
      case 1:
        mask = 59;
        break;
      case 2:
        mask = 121;
        break;
      case 3:
        mask = 91;
        break;
      default:
        mask = 60;
        break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
    }
    // Interning makes equal keys share one pooled String instance.
    return new String(chars).intern();
  }

  /**
   * Chooses the header from msgProp's QOP and the session key, then uses its algorithm to pick the
   * array-based token class.
   */
  static Krb5MessageToken newWrapper(int mode, byte[] bytes, int offset, int len, MessageProp msgProp, int qop, boolean confidential, EncryptionKey sessionKey)
    throws GSSException
  {
    ContextOptions options = selectHeaderForProp(msgProp, sessionKey);
    try
    {
      // Algorithms 2 and 5 share one class and 4 uses another; 3 and every other value fall
      // through to the BAD_QOP error below.
      switch (options.getAlgorithm()) {
      case 2:
      case 5:
        return new KerberosWrapToken(mode, bytes, offset, len, msgProp, qop, confidential, sessionKey, options);
      case 4:
        return new Krb5WrapToken3(mode, bytes, offset, len, msgProp, qop, confidential, sessionKey, options);
      case 3:
      }
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8], new Integer[] { new Integer(options.getAlgorithm()) });
    }
    catch (GSSException e)
    {
      throw e;
    }
    // This line runs only if the error helper returns without throwing.
    return null;
  }

  /**
   * Does the same job as newWrapper but for a token read from a stream, with the same
   * algorithm-to-class mapping.
   */
  static Krb5MessageToken newWrapperFromStream(int mode, InputStream in, MessageProp msgProp, int qop, boolean confidential, EncryptionKey sessionKey)
    throws GSSException
  {
    ContextOptions options = selectHeaderForProp(msgProp, sessionKey);
    try
    {
      switch (options.getAlgorithm()) {
      case 2:
      case 5:
        return new KerberosWrapTokenStream(mode, in, msgProp, qop, confidential, sessionKey, options);
      case 4:
        return new Krb5StreamWrapToken3(mode, in, msgProp, qop, confidential, sessionKey, options);
      case 3:
      }

      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7], new Integer[] { new Integer(options.getAlgorithm()) });
    }
    catch (GSSException e)
    {
      throw e;
    }
    return null;
  }

  /**
   * A value of 0 means the header is derived from the session key's encryption type; any other
   * value must be 2, 4 or 5 and is paired with a fixed seal number.
   */
  static ContextOptions selectHeader(int algorithm, EncryptionKey sessionKey) throws GSSException
  {
    ContextOptions options;
    if (algorithm == 0) {
      try {
        if (sessionKey == null) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
        }
        int eType = sessionKey.getEType();
        // For example, eType 16 gives (5, 8), a type the key library reports as RC4-HMAC gives (4,
        // 7), and any other type, such as 1, gives (2, 6).
        if (eType == 16) {
          options = new ContextOptions(5, 8);
        } else if (EncryptedData.isRc4HMacEncType(eType))
          options = new ContextOptions(4, 7);
        else
          options = new ContextOptions(2, 6);
        debug.out(6, messages[6] + options + messages[4] + eType);

        return options;
      } catch (GSSException e) {
        throw e; }
    }
    // For example, algorithm 4 gives seal 7, the same pair that QOP 0 picks for an RC4-HMAC key,
    // while algorithm 3 reaches BAD_QOP.
    int sealAlgorithm = 0;
    if (algorithm == 5) {
      sealAlgorithm = 8;
    } else if (algorithm == 2) {
      sealAlgorithm = 6;
    } else if (algorithm == 4) {
      sealAlgorithm = 7;
    }
    else
    {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3], new Integer[] { new Integer(algorithm) });
    }

    options = new ContextOptions(algorithm, sealAlgorithm);
    debug.out(6, messages[5] + options);

    return options;
  }

  /**
   * The null check must come before getQOP is called on msgProp.
   */
  private static ContextOptions selectHeaderForProp(MessageProp msgProp, EncryptionKey sessionKey) throws GSSException
  {
    try {
      if (msgProp == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[10]);
      }
    } catch (GSSException e) {
      throw e;
    }

    return selectHeader(msgProp.getQOP(), sessionKey);
  }

  /**
   * The checks run in the order mode, key, MessageProp, header, so a token with several bad
   * arguments reports the first one.
   */
  protected Krb5MessageToken(int mode, MessageProp msgProp, int qop, boolean confidential, EncryptionKey sessionKey, ContextOptions options)
    throws GSSException
  {
    switch (mode) {
    case 1:
    case 2:
    case 3:
      this.mode = mode;
      break;
    default:
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new Integer[] { new Integer(mode) });
    }

    try {
      if (sessionKey == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12]);
      }
    } catch (GSSException e) {
      throw e;
    }

    try {
      if (msgProp == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13]);
      }
    } catch (GSSException e) {
      throw e;
    }

    try {
      if (options == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14]);
      }
    } catch (GSSException e) {
      throw e;
    }

    // Fields are assigned only after every check has passed.
    this.msgProp = msgProp;
    this.header = options;
    this.qop = qop;
    this.confidential = confidential;

    // encKey is the session-key field inherited from Krb5Token.
    this.encKey = sessionKey;
  }

  protected Krb5MessageToken(int mode, MessageProp msgProp, int qop, boolean confidential, EncryptionKey sessionKey, byte[] tokenData, byte[] checksum, ContextOptions options)
    throws GSSException
  {
    this(mode, msgProp, qop, confidential, sessionKey, options);

    this.tokenData = tokenData;
    this.checksum = checksum;
  }

  /**
   * Concatenates token id, option bytes and filler; with two option bytes this is the 8-byte
   * header that parseTokenParts reads back.
   */
  protected byte[] buildHeader()
    throws GSSException
  {
    byte[] options = this.header.toBytes();
    byte[] header = new byte[tokenId.length + options.length + filler.length];
    System.arraycopy(tokenId, 0, header, 0, tokenId.length);
    System.arraycopy(options, 0, header, tokenId.length, options.length);
    System.arraycopy(filler, 0, header, tokenId.length + options.length, filler.length);

    return header;
  }

  protected void writeTo(ByteArrayOutputStream out)
    throws GSSException
  {
    // Only the header is written here; subclasses append the rest of the token after it.
    if (out == null) {
      I18NException.throwIllegalArgumentException(messages[17]);
    }

    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }

  /**
   * Reads the fixed layout: id at 0 to 1, options at 2 to 3, filler at 4 to 7, an 8-byte sequence
   * number at 8 to 15, and the checksum from 16.
   */
  protected WrapTokenParts parseTokenParts(byte[] token)
    throws Exception
  {
    // The first 8 bytes are kept unchanged as the raw header inside the returned parts.
    byte[] header = new byte[8];
    System.arraycopy(token, 0, header, 0, 8);

    int offset = 0;
    byte[] id = new byte[tokenId.length];
    try {
      System.arraycopy(token, offset, id, 0, tokenId.length);
      if (!Arrays.equals(id, tokenId)) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[0]);
      }
    }
    catch (Exception e) {
      throw e;
    }
    offset += tokenId.length;

    byte[] options = new byte[2];
    System.arraycopy(token, offset, options, 0, 2);
    offset += options.length;

    // Only the algorithm is taken from the option bytes, and it alone decides the checksum length
    // below.
    int algorithm = ContextOptions.parseAlgorithm(options);

    offset += filler.length;

    byte[] seqNumber = new byte[8];
    System.arraycopy(token, offset, seqNumber, 0, 8);
    offset += seqNumber.length;

    byte[] checksum = null;
    int checksumLength = 0;
    // Algorithm 5 uses a 20-byte checksum and every other algorithm uses 8.
    if (algorithm == 5)
      checksumLength = 20;
    else {
      checksumLength = 8;
    }

    try
    {
      // For example, a 30-byte token with algorithm 5 needs 16 + 20 = 36 bytes and fails, while
      // with algorithm 2 it needs 24 and the checksum is bytes 16 to 23.
      if (offset + checksumLength > token.length) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
      }
    } catch (Exception e) {
      throw e;
    }

    checksum = new byte[checksumLength];
    System.arraycopy(token, offset, checksum, 0, checksumLength);
    offset += checksum.length;

    return new WrapTokenParts(algorithm, header, seqNumber, checksum);
  }

  /**
   * Throws UNAVAILABLE, with the mode as the message argument, unless mode is 3.
   */
  byte[] getTokenData()
    throws GSSException
  {
    try
    {
      if (this.mode != 3) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[9], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException e) {
      throw e; }
    return this.tokenData;
  }

  abstract void processData(byte[] data, int offset, int len)
    throws GSSException;

  abstract byte[] finish()
    throws GSSException;

  int getQop()
  {
    return this.qop;
  }

  MessageProp getMessageProp() {
    return this.msgProp;
  }

  byte[] getChecksum()
    throws GSSException
  {
    try
    {
      if (this.mode != 3) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[16], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException e) {
      throw e; }
    return this.checksum;
  }

  /**
   * Returns the header's algorithm number and, like the getters above, is allowed only in mode 3.
   */
  int getKeyUsage()
    throws GSSException
  {
    try
    {
      if (this.mode != 3) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[15], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException e) {
      throw e; }
    return this.header.getAlgorithm();
  }
}
