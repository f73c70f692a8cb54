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
  protected static final byte[] tokenId = { 1, 1 };
  protected static final byte[] filler = { -1, -1, -1, -1 };
  protected int qop;
  protected ContextOptions header;
  protected MessageProp msgProp;
  protected EncryptionKey encKey2;
  protected boolean confidential = true;

  protected int mode;
  protected byte[] tokenData = null;
  protected byte[] checksum = null;
  private static Debug debug = new Debug();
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
    return new String(chars).intern();
  }

  static Krb5MessageToken newWrapper(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3, MessageProp paramMessageProp, int paramInt4, boolean paramBoolean, EncryptionKey paramEncryptionKey)
    throws GSSException
  {
    ContextOptions localContextOptions = selectHeaderForProp(paramMessageProp, paramEncryptionKey);
    try
    {
      switch (localContextOptions.getAlgorithm()) {
      case 2:
      case 5:
        return new KerberosWrapToken(paramInt1, paramArrayOfByte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, localContextOptions);
      case 4:
        return new Krb5WrapToken3(paramInt1, paramArrayOfByte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, localContextOptions);
      case 3:
      }
      I18NException.throwGSSException(14, 0, messages[8], new Integer[] { new Integer(localContextOptions.getAlgorithm()) });
    }
    catch (GSSException localGSSException)
    {
      throw localGSSException;
    }
    return null;
  }

  static Krb5MessageToken newWrapperFromStream(int paramInt1, InputStream paramInputStream, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey)
    throws GSSException
  {
    ContextOptions localContextOptions = selectHeaderForProp(paramMessageProp, paramEncryptionKey);
    try
    {
      switch (localContextOptions.getAlgorithm()) {
      case 2:
      case 5:
        return new KerberosWrapTokenStream(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, localContextOptions);
      case 4:
        return new Krb5StreamWrapToken3(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, localContextOptions);
      case 3:
      }

      I18NException.throwGSSException(14, 0, messages[7], new Integer[] { new Integer(localContextOptions.getAlgorithm()) });
    }
    catch (GSSException localGSSException)
    {
      throw localGSSException;
    }
    return null;
  }

  static ContextOptions selectHeader(int paramInt, EncryptionKey paramEncryptionKey) throws GSSException
  {
    ContextOptions localObject;
    if (paramInt == 0) {
      try {
        if (paramEncryptionKey == null) {
          I18NException.throwGSSException(11, 0, messages[2]);
        }
        int i = paramEncryptionKey.getEType();
        if (i == 16) {
          localObject = new ContextOptions(5, 8);
        } else if (EncryptedData.isRc4HMacEncType(i))
          localObject = new ContextOptions(4, 7);
        else
          localObject = new ContextOptions(2, 6);
        debug.out(6, messages[6] + localObject + messages[4] + i);

        return localObject;
      } catch (GSSException localGSSException) {
        throw localGSSException; }
    }
    int j = 0;
    if (paramInt == 5) {
      j = 8;
    } else if (paramInt == 2) {
      j = 6;
    } else if (paramInt == 4) {
      j = 7;
    }
    else
    {
      I18NException.throwGSSException(14, 0, messages[3], new Integer[] { new Integer(paramInt) });
    }

    localObject = new ContextOptions(paramInt, j);
    debug.out(6, messages[5] + localObject);

    return localObject;
  }

  private static ContextOptions selectHeaderForProp(MessageProp paramMessageProp, EncryptionKey paramEncryptionKey) throws GSSException
  {
    try {
      if (paramMessageProp == null) {
        I18NException.throwGSSException(14, 0, messages[10]);
      }
    } catch (GSSException localGSSException) {
      throw localGSSException;
    }

    return selectHeader(paramMessageProp.getQOP(), paramEncryptionKey);
  }

  protected Krb5MessageToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, ContextOptions paramContextOptions)
    throws GSSException
  {
    switch (paramInt1) {
    case 1:
    case 2:
    case 3:
      this.mode = paramInt1;
      break;
    default:
      I18NException.throwGSSException(11, 0, messages[11], new Integer[] { new Integer(paramInt1) });
    }

    try {
      if (paramEncryptionKey == null) {
        I18NException.throwGSSException(11, 0, messages[12]);
      }
    } catch (GSSException localGSSException1) {
      throw localGSSException1;
    }

    try {
      if (paramMessageProp == null) {
        I18NException.throwGSSException(14, 0, messages[13]);
      }
    } catch (GSSException localGSSException2) {
      throw localGSSException2;
    }

    try {
      if (paramContextOptions == null) {
        I18NException.throwGSSException(14, 0, messages[14]);
      }
    } catch (GSSException localGSSException3) {
      throw localGSSException3;
    }

    this.msgProp = paramMessageProp;
    this.header = paramContextOptions;
    this.qop = paramInt2;
    this.confidential = paramBoolean;

    this.encKey2 = paramEncryptionKey;
  }

  protected Krb5MessageToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, ContextOptions paramContextOptions)
    throws GSSException
  {
    this(paramInt1, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, paramContextOptions);

    this.tokenData = paramArrayOfByte1;
    this.checksum = paramArrayOfByte2;
  }

  protected byte[] buildHeader()
    throws GSSException
  {
    byte[] arrayOfByte1 = this.header.toBytes();
    byte[] arrayOfByte2 = new byte[tokenId.length + arrayOfByte1.length + filler.length];
    System.arraycopy(tokenId, 0, arrayOfByte2, 0, tokenId.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte2, tokenId.length, arrayOfByte1.length);
    System.arraycopy(filler, 0, arrayOfByte2, tokenId.length + arrayOfByte1.length, filler.length);

    return arrayOfByte2;
  }

  protected void writeTo(ByteArrayOutputStream paramByteArrayOutputStream)
    throws GSSException
  {
    if (paramByteArrayOutputStream == null) {
      I18NException.throwIllegalArgumentException(messages[17]);
    }

    byte[] arrayOfByte = buildHeader();
    paramByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
  }

  protected WrapTokenParts parseTokenParts(byte[] paramArrayOfByte)
    throws Exception
  {
    byte[] arrayOfByte1 = new byte[8];
    System.arraycopy(paramArrayOfByte, 0, arrayOfByte1, 0, 8);

    int i = 0;
    byte[] arrayOfByte2 = new byte[tokenId.length];
    try {
      System.arraycopy(paramArrayOfByte, i, arrayOfByte2, 0, tokenId.length);
      if (!Arrays.equals(arrayOfByte2, tokenId)) {
        I18NException.throwGSSException(10, 0, messages[0]);
      }
    }
    catch (Exception localException1) {
      throw localException1;
    }
    i += tokenId.length;

    byte[] arrayOfByte3 = new byte[2];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte3, 0, 2);
    i += arrayOfByte3.length;

    int j = ContextOptions.parseAlgorithm(arrayOfByte3);

    i += filler.length;

    byte[] arrayOfByte4 = new byte[8];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte4, 0, 8);
    i += arrayOfByte4.length;

    byte[] arrayOfByte5 = null;
    int k = 0;
    if (j == 5)
      k = 20;
    else {
      k = 8;
    }

    try
    {
      if (i + k > paramArrayOfByte.length) {
        I18NException.throwGSSException(11, 0, messages[1]);
      }
    } catch (Exception localException2) {
      throw localException2;
    }

    arrayOfByte5 = new byte[k];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte5, 0, k);
    i += arrayOfByte5.length;

    return new WrapTokenParts(j, arrayOfByte1, arrayOfByte4, arrayOfByte5);
  }

  byte[] getTokenData()
    throws GSSException
  {
    try
    {
      if (this.mode != 3) I18NException.throwGSSException(16, 0, messages[9], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException localGSSException) {
      throw localGSSException; }
    return this.tokenData;
  }

  abstract void processData(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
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
      if (this.mode != 3) I18NException.throwGSSException(16, 0, messages[16], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException localGSSException) {
      throw localGSSException; }
    return this.checksum;
  }

  int getKeyUsage()
    throws GSSException
  {
    try
    {
      if (this.mode != 3) I18NException.throwGSSException(16, 0, messages[15], new Integer[] { new Integer(this.mode) });
    }
    catch (GSSException localGSSException) {
      throw localGSSException; }
    return this.header.getAlgorithm();
  }
}
