/*
 * Writes big-endian ints and shorts, single bytes, and strings prefixed by a four-byte length into
 * a buffered stream, in the same layout that Krb5InputStream.readBytes reads back. Strings are
 * encoded with a charset picked once in the static block, which falls back to the default charset
 * when picking throws.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5OutputStream extends BufferedOutputStream
{
  protected int flags = 1283;
  private static Charset charset;

  public Krb5OutputStream(OutputStream out)
  {
    super(out);
  }

  /**
   * The given flags replace the 1283 that the one-argument constructor leaves in place.
   */
  public Krb5OutputStream(OutputStream out, int flags)
  {
    super(out);
    this.flags = flags;
  }

  public void writeInt(int value)
    throws IOException
  {
    writeIntBigEndian(value);
  }

  public void writeShort(int value)
    throws IOException
  {
    writeShortBigEndian(value);
  }

  public void writeByte(int value)
    throws IOException
  {
    write(value & 0xFF);
  }

  protected void writeIntBigEndian(int value)
    throws IOException
  {
    byte[] bytes = new byte[4];
    bytes[0] = (byte)(value >>> 24 & 0xFF);
    bytes[1] = (byte)(value >>> 16 & 0xFF);
    bytes[2] = (byte)(value >>> 8 & 0xFF);
    bytes[3] = (byte)(value & 0xFF);
    // For example, 258 is written as 00 00 01 02.
    write(bytes, 0, 4);
  }

  protected void writeShortBigEndian(int value)
    throws IOException
  {
    byte[] bytes = new byte[2];
    // Only the low 16 bits are written, so 0x12345 becomes 23 45.
    bytes[0] = (byte)((value & 0xFF00) >>> 8 & 0xFF);
    bytes[1] = (byte)(value & 0xFF);
    write(bytes, 0, 2);
  }

  protected void writeString(String text) throws IOException {
    // Null and the empty string both produce a zero length and no bytes, which readBytes on the
    // reading side turns into null.
    if (text == null) { writeInt(0); return; }
    byte[] bytes = text.getBytes(charset);
    writeInt(bytes.length);
    if (bytes.length > 0)
      write(bytes);
  }

  private static char[] toChars(String masked)
  {
    char[] chars = masked.toCharArray();
    int i;
    do {
      i = chars.length;
      if (i >= 2 || i == 0) {
        return chars;
      }
    } while (i == 0);
    // Only a one-character array is altered here, by XOR with 0x3F; other lengths pass through
    // unchanged.
    chars[0] = (char)(chars[0] ^ 0x3F);
    return chars;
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
    // A null property or an unknown charset name throws a RuntimeException, which the catch turns
    // into the default charset.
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
