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

  byte[] wrapHeader(byte[] paramArrayOfByte)
    throws GSSException
  {
    return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, paramArrayOfByte).asn1Encode();
  }

  static byte[] extractMechToken(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws GSSException
  {
    try {
      byte[] arrayOfByte1 = new byte[paramInt2];
      System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte1, 0, paramInt2);
      TokenHeader localTokenHeader = new TokenHeader(arrayOfByte1, true);
      Oid localOid = localTokenHeader.getMechanism();
      if (!localOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
        I18NException.throwGSSException(10, 0, messages[2], new String[] { localOid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
      }
      return localTokenHeader.getMechToken();
    }
    catch (GSSException localGSSException) {
      throw localGSSException;
    } catch (Exception localException) {
      I18NException.throwGSSException(11, 0, messages[3], new String[] { localException.toString() });
    }return null;
  }

  static byte[] extractMechTokenStream(InputStream paramInputStream)
    throws GSSException
  {
    try
    {
      TokenHeader localTokenHeader = new TokenHeader(paramInputStream, true);
      Oid localOid = localTokenHeader.getMechanism();
      if (!localOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
        I18NException.throwGSSException(10, 0, messages[10], new String[] { localOid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
      }
      return localTokenHeader.getMechToken();
    }
    catch (GSSException localGSSException) {
      throw localGSSException;
    } catch (Exception localException) {
      I18NException.throwGSSException(11, 0, messages[11], new String[] { localException.toString() });
    }return null;
  }

  static byte[] intToBytes(int paramInt1, int paramInt2)
  {
    if ((paramInt2 > 4) || (paramInt2 < 0)) {
      paramInt2 = 4;
    }

    if (paramInt2 == 0) {
      return null;
    }

    byte[] arrayOfByte = new byte[paramInt2];
    for (int i = 0; i < arrayOfByte.length; i++) {
      arrayOfByte[i] = ((byte)(paramInt1 & 0xFF));
      paramInt1 >>>= 8;
    }
    return arrayOfByte;
  }

  static byte[] intToBytes4(int paramInt)
  {
    return intToBytes(paramInt, 4);
  }

  static void writeIntLE(int paramInt1, byte[] paramArrayOfByte, int paramInt2)
  {
    for (int i = 0; i < 4; i++) {
      paramArrayOfByte[(i + paramInt2)] = ((byte)(paramInt1 & 0xFF));
      paramInt1 >>>= 8;
    }
  }

  static int readIntLE(byte[] paramArrayOfByte)
  {
    int i = 0;
    for (int j = 4; --j >= 0; ) {
      i = i << 8 | paramArrayOfByte[j] & 0xFF;
    }
    return i;
  }

  static int readIntLEAt(byte[] paramArrayOfByte, int paramInt)
  {
    if (paramInt > 4) paramInt = 4; else if (paramInt < 0) return 0;
    int i = 0;
    for (int j = paramInt; --j >= 0; ) {
      i = i << 8 | paramArrayOfByte[j] & 0xFF;
    }
    return i;
  }

  static SecretKey makeDesKey(byte[] paramArrayOfByte)
    throws GSSException
  {
    try
    {
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(messages[1]);
      DESKeySpec localDESKeySpec = new DESKeySpec(paramArrayOfByte);
      return localSecretKeyFactory.generateSecret(localDESKeySpec);
    } catch (Exception localException) {
      I18NException.throwGSSException(11, 0, messages[0], new String[] { localException.toString() });
    }return null;
  }

  static SecretKey makeAesKey(byte[] paramArrayOfByte) throws GSSException
  {
    try
    {
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(messages[6]);
      AESKeySpec localAESKeySpec = new AESKeySpec(paramArrayOfByte);
      return localSecretKeyFactory.generateSecret(localAESKeySpec);
    } catch (Exception localException) {
      I18NException.throwGSSException(11, 0, messages[7], new String[] { localException.toString() });
    }return null;
  }

  static void writeIntBE(int paramInt, byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      I18NException.throwIllegalArgumentException(messages[9]);
    }
    if (paramArrayOfByte.length < 4) {
      I18NException.throwIllegalArgumentException(messages[8], new Integer[] { new Integer(4) });
    }
    paramArrayOfByte[0] = ((byte)(paramInt >>> 24 & 0xFF));
    paramArrayOfByte[1] = ((byte)(paramInt >>> 16 & 0xFF));
    paramArrayOfByte[2] = ((byte)(paramInt >>> 8 & 0xFF));
    paramArrayOfByte[3] = ((byte)(paramInt >>> 0 & 0xFF));
  }

  static int readIntBE(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      I18NException.throwIllegalArgumentException(messages[4]);
    }
    if (paramArrayOfByte.length < 4) {
      I18NException.throwIllegalArgumentException(messages[5], new Integer[] { new Integer(4) });
    }
    int i = (paramArrayOfByte[0] & 0xFF) << 24 | (paramArrayOfByte[1] & 0xFF) << 16 | (paramArrayOfByte[2] & 0xFF) << 8 | (paramArrayOfByte[3] & 0xFF) << 0;

    return i;
  }
}
