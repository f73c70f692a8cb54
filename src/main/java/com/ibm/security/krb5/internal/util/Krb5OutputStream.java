package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5OutputStream extends BufferedOutputStream
{
  protected int flags = 1283;
  private static Charset charset;

  public Krb5OutputStream(OutputStream paramOutputStream)
  {
    super(paramOutputStream);
  }

  public Krb5OutputStream(OutputStream paramOutputStream, int paramInt)
  {
    super(paramOutputStream);
    this.flags = paramInt;
  }

  public void writeInt(int paramInt)
    throws IOException
  {
    writeIntBigEndian(paramInt);
  }

  public void writeShort(int paramInt)
    throws IOException
  {
    writeShortBigEndian(paramInt);
  }

  public void writeByte(int paramInt)
    throws IOException
  {
    int i = paramInt & 0xFF;
    write(i);
  }

  protected void writeIntBigEndian(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[4];
    arrayOfByte[0] = (byte)(paramInt >>> 24 & 0xFF);
    arrayOfByte[1] = (byte)(paramInt >>> 16 & 0xFF);
    arrayOfByte[2] = (byte)(paramInt >>> 8 & 0xFF);
    arrayOfByte[3] = (byte)(paramInt & 0xFF);
    write(arrayOfByte, 0, 4);
  }

  protected void writeShortBigEndian(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[2];
    arrayOfByte[0] = (byte)((paramInt & 0xFF00) >>> 8 & 0xFF);
    arrayOfByte[1] = (byte)(paramInt & 0xFF);
    write(arrayOfByte, 0, 2);
  }

  protected void writeString(String paramString) throws IOException {
    if (paramString == null) { writeInt(0); return; }
    byte[] arrayOfByte = paramString.getBytes(charset);
    writeInt(arrayOfByte.length);
    if (arrayOfByte.length > 0)
      write(arrayOfByte);
  }

  private static char[] toChars(String paramString)
  {
    char[] arrayOfChar1 = paramString.toCharArray();
    int i;
    do {
      i = arrayOfChar1.length;
      if (i >= 2 || i == 0) {
        return arrayOfChar1;
      }
    } while (i == 0);
    arrayOfChar1[0] = (char)(arrayOfChar1[0] ^ 0x3F);
    return arrayOfChar1;
  }
  private static String decode(char[] paramArrayOfChar) {
    int i = 0;
    char[] arrayOfChar = paramArrayOfChar;
    while (i < arrayOfChar.length) {
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ ".jL\007?".charAt(i % 5));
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
