/*
 * Abstract base for the Kerberos GSS tokens in this package; it holds the session key and shared
 * static helpers. wrapHeader and the two extract methods add or remove the GSS token framing that
 * names the mechanism OID, and on input they check that this OID is Kerberos. The other helpers
 * convert ints to and from little-endian and big-endian bytes. They also build DES or AES
 * SecretKey objects from raw key bytes through a JCE SecretKeyFactory and turn any failure into a
 * GSSException. Subclasses supply getToken and duplicate.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5Token
{
  static final byte[] unusedPad = { -1, -1 };
  static final byte flagClear = 0;
  static final byte flagSet = -1;
  static final int noneType = 0;
  static final int sealedType = 2;
  static final int micType = 4;
  static final int delType = 6;
  protected static byte[] dirInitiator = { 1 };
  protected static byte[] dirAcceptor = { 2 };
  protected static byte[] dirUnsealed = { 4 };
  static final int wrapFlagA = 1;
  static final int wrapFlagB = 2;
  static final int wrapFlagC = 3;
  static final int desKeyLen = 8;
  static final int checksumLen = 8;
  static final int blockLen = 8;
  static final int aesKeyLen = 16;
  protected static Debug debugLog = new Debug();
  /**
   * Set by subclass constructors; Krb5MessageToken stores the session key here once its checks
   * pass.
   */
  protected EncryptionKey encKey = null;
  protected static final int errGeneral = 15;
  protected static final int errNone = 0;
  protected static final int errBadToken = 13;
  protected static final int errNone2 = 0;
  protected static final int errNone3 = 0;
  protected static final int errMechMismatch = 22;
  protected static final int errBadLength = 23;
  protected static final int errBadKey = 24;
  protected static final int errBadArg = 25;
  /**
   * Each entry is chosen by index at one error site or as a SecretKeyFactory algorithm name.
   */
  private static final String[] messages;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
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
        mask = 53;
        break;
      case 1:
        mask = 26;
        break;
      case 2:
        mask = 52;
        break;
      case 3:
        mask = 30;
        break;
      default:
        mask = 32;
        break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
    }
    return new String(chars).intern();
  }

  abstract byte[] getToken()
    throws GSSException;

  abstract Krb5Token duplicate()
    throws GSSException;

  /**
   * Prefixes the mechanism token with an ASN.1 header carrying the Kerberos mechanism OID.
   */
  byte[] wrapHeader(byte[] token)
    throws GSSException
  {
    return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, token).asn1Encode();
  }

  /**
   * Copies len bytes from offset, parses them as a framed token, and returns the inner mechanism
   * token when the OID matches.
   */
  static byte[] extractMechToken(byte[] token, int offset, int len) throws GSSException
  {
    try {
      byte[] tokenBytes = new byte[len];
      System.arraycopy(token, offset, tokenBytes, 0, len);
      TokenHeader tokenHeader = new TokenHeader(tokenBytes, true);
      Oid mechOid = tokenHeader.getMechanism();
      // A different OID gives DEFECTIVE_TOKEN with both OIDs as message arguments.
      if (!mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[2], new String[] { mechOid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
      }
      return tokenHeader.getMechToken();
    }
    catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      // Other errors, such as an out-of-range offset or length in the copy above, become FAILURE
      // with the exception text.
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[] { e.toString() });
    }return null;
  }

  /**
   * Stream counterpart of extractMechToken, with the same OID check and error mapping.
   */
  static byte[] extractMechTokenStream(InputStream in)
    throws GSSException
  {
    try
    {
      TokenHeader tokenHeader = new TokenHeader(in, true);
      Oid mechOid = tokenHeader.getMechanism();
      if (!mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[10], new String[] { mechOid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
      }
      return tokenHeader.getMechToken();
    }
    catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new String[] { e.toString() });
    }return null;
  }

  /**
   * Little-endian, least significant byte first; a length above 4 or below 0 is forced to 4, and 0
   * returns null. For example, (0x01020304, 2) gives {0x04, 0x03}.
   */
  static byte[] intToBytes(int value, int length)
  {
    if ((length > 4) || (length < 0)) {
      length = 4;
    }

    if (length == 0) {
      return null;
    }

    byte[] bytes = new byte[length];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = ((byte)(value & 0xFF));
      value >>>= 8;
    }
    return bytes;
  }

  static byte[] intToFourBytes(int value)
  {
    return intToBytes(value, 4);
  }

  /**
   * Writes exactly four little-endian bytes starting at offset, so the array must have room for
   * offset + 3.
   */
  static void writeIntLE(int value, byte[] bytes, int offset)
  {
    for (int i = 0; i < 4; i++) {
      bytes[(i + offset)] = ((byte)(value & 0xFF));
      value >>>= 8;
    }
  }

  /**
   * Reads bytes 0 to 3 as little-endian, so {0x04, 0x03, 0x02, 0x01} gives 0x01020304.
   */
  static int readIntLE(byte[] bytes)
  {
    int i = 0;
    for (int j = 4; --j >= 0; ) {
      i = i << 8 | bytes[j] & 0xFF;
    }
    return i;
  }

  /**
   * Reads the first length bytes as little-endian; a length above 4 is clamped to 4, and a
   * negative length or 0 returns 0. For example, length 2 over {0x34, 0x12} gives 0x1234.
   */
  static int readIntLEAt(byte[] bytes, int length)
  {
    if (length > 4) length = 4; else if (length < 0) return 0;
    int i = 0;
    for (int j = length; --j >= 0; ) {
      i = i << 8 | bytes[j] & 0xFF;
    }
    return i;
  }

  /**
   * DESKeySpec reads the first 8 bytes and throws if there are fewer; that error and any factory
   * error become FAILURE.
   */
  static SecretKey makeDesKey(byte[] keyBytes)
    throws GSSException
  {
    try
    {
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(messages[1]);
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      return keyFactory.generateSecret(keySpec);
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new String[] { e.toString() });
    }return null;
  }

  /**
   * Any failure to look up the factory or build the spec or key is reported as FAILURE with the
   * exception text.
   */
  static SecretKey makeAesKey(byte[] keyBytes) throws GSSException
  {
    try
    {
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(messages[6]);
      AESKeySpec keySpec = new AESKeySpec(keyBytes);
      return keyFactory.generateSecret(keySpec);
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7], new String[] { e.toString() });
    }return null;
  }

  /**
   * Big-endian, most significant byte first into bytes 0 to 3; for example, 0x01020304 gives {1,
   * 2, 3, 4}. Longer arrays keep their later bytes untouched.
   */
  static void writeIntBE(int value, byte[] bytes)
  {
    if (bytes == null) {
      I18NException.throwIllegalArgumentException(messages[9]);
    }
    if (bytes.length < 4) {
      I18NException.throwIllegalArgumentException(messages[8], new Integer[] { new Integer(4) });
    }
    bytes[0] = ((byte)(value >>> 24 & 0xFF));
    bytes[1] = ((byte)(value >>> 16 & 0xFF));
    bytes[2] = ((byte)(value >>> 8 & 0xFF));
    bytes[3] = ((byte)(value >>> 0 & 0xFF));
  }

  /**
   * Inverse of writeIntBE; it reads only the first four bytes and rejects a null array or one
   * shorter than 4.
   */
  static int readIntBE(byte[] bytes)
  {
    if (bytes == null) {
      I18NException.throwIllegalArgumentException(messages[4]);
    }
    if (bytes.length < 4) {
      I18NException.throwIllegalArgumentException(messages[5], new Integer[] { new Integer(4) });
    }
    return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF) << 0;
  }
}
