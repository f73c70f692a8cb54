package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Krb5InputStream extends BufferedInputStream
{
  protected int lastValue = 1283;

  private boolean bigEndian = true;
  private static Charset charset;
  private static final String[] strings = {
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars(""))
  };

  public Krb5InputStream(InputStream paramInputStream) 
  {
    super(paramInputStream);
  }

  public int readIntOfLength(int paramInt) throws IOException {
    byte[] arrayOfByte = new byte[paramInt];
    readFully(arrayOfByte);
    int i = 0;

    for (int j = 0; j < paramInt; j++)
    {
      if (this.bigEndian)
        i |= ((arrayOfByte[j] & 0xFF) << (paramInt - j - 1) * 8);
      else {
        i |= ((arrayOfByte[j] & 0xFF) << j * 8);
      }
    }

    return i;
  }

  public int readShort() throws IOException {
    return readShortBigEndian();
  }

  public int readInt() throws IOException {
    return readIntBigEndian();
  }

  public int readShortAndStore() throws IOException {
    this.lastValue = readShortBigEndian();
    return this.lastValue;
  }

  protected int readIntBigEndian()
    throws IOException
  {
    byte[] arrayOfByte = new byte[4];
    readFully(arrayOfByte);

    return ((arrayOfByte[3] & 0xFF) | (arrayOfByte[2] & 0xFF) << 8 | (arrayOfByte[1] & 0xFF) << 16 | (arrayOfByte[0] & 0xFF) << 24);
  }

  protected int readShortBigEndian()
    throws IOException
  {
    byte[] arrayOfByte = new byte[2];
    readFully(arrayOfByte);

    return ((arrayOfByte[1] & 0xFF) | (arrayOfByte[0] & 0xFF) << 8);
  }

  protected String readString()
    throws IOException
  {
    byte[] arrayOfByte = readBytes();

    if (arrayOfByte != null) {
      String str = new String(arrayOfByte, charset);
      if (Krb5Debug.on(9)) {
        Krb5Debug localKrb5Debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[2]);
        localKrb5Debug.out(9, strings[0] + str);
      }
      return str;
    }

    return null;
  }
  protected byte[] readBytes()
    throws IOException
  {
    int i = readInt();

    if (i < 0) {
      throw new IOException(strings[8] + i);
    }

    if (i > available()) {
      throw new IOException(strings[9] + i);
    }

    if (i > 0) {
      byte[] arrayOfByte = new byte[i];
      readFully(arrayOfByte);

      if (Krb5Debug.on(9)) {
        Krb5Debug localKrb5Debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[5]);
        localKrb5Debug.out(9, strings[6] + new HexDumpEncoder().encodeBuffer(arrayOfByte));
      }

      return arrayOfByte;
    }

    return null;
  }

  // fills the whole array, or fails with how many bytes were there
  private void readFully(byte[] arrayOfByte) throws IOException {
    int j = read(arrayOfByte, 0, arrayOfByte.length);
    if (j != arrayOfByte.length) {
      throw new IOException(strings[7] + arrayOfByte.length + strings[3] + j + strings[4]);
    }
  }

  private static char[] toChars(String paramString) {
    char[] arrayOfChar1 = paramString.toCharArray();
    int i;
    do {
      i = arrayOfChar1.length;
      if (i >= 2 || i == 0) {
        return arrayOfChar1;
      }
    } while (i == 0);
    arrayOfChar1[0] = (char)(arrayOfChar1[0] ^ 0x26);
    return arrayOfChar1;
  }
  private static String decode(char[] paramArrayOfChar) {
    int i = 0;
    char[] arrayOfChar = paramArrayOfChar;
    while (i < arrayOfChar.length) {
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ "?'\021s&".charAt(i % 5));
      i++;
    }
    return new String(arrayOfChar).intern();
  }

  static
  {
    // pick the string charset from system properties and the platform
    try {
    if (System.getProperty(decode(toChars(""))).equals(decode(toChars("")))) {
      String property = System.getProperty(decode(toChars("")));
      if (property != null && property.equalsIgnoreCase("")) {
        charset = Charset.forName(decode(toChars("")));
      } else if (PlatformCheck.matchesPlatform()) {
        charset = Charset.forName(decode(toChars("")));
      } else {
        charset = Charset.forName(decode(toChars("")));
      }
    } else if (PlatformCheck.matchesPlatform()) {
      charset = Charset.forName(decode(toChars("")));
    } else {
      charset = Charset.forName(decode(toChars("")));
    }
    } catch (RuntimeException e) {
      charset = Charset.defaultCharset();
    }
  }
}
