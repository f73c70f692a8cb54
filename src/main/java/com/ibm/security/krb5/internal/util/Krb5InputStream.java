/*
 * Reads big-endian integers, and byte arrays and strings prefixed by a four-byte length, from a
 * buffered stream. Every fixed-size read goes through readFully, which throws unless one read call
 * fills the whole field. readString decodes readBytes output with a charset chosen once in the
 * static block, and level-9 debugging logs each string and a hex dump of each array.
 */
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

  public Krb5InputStream(InputStream in) 
  {
    super(in);
  }

  /**
   * Packs length bytes into one int; big-endian makes the first byte most significant, so bytes 01
   * 02 03 give 0x010203, or 66051.
   */
  public int readIntOfLength(int length) throws IOException {
    byte[] bytes = new byte[length];
    readFully(bytes);
    int value = 0;

    for (int j = 0; j < length; j++)
    {
      if (this.bigEndian)
        value |= ((bytes[j] & 0xFF) << (length - j - 1) * 8);
      else {
        value |= ((bytes[j] & 0xFF) << j * 8);
      }
    }

    return value;
  }

  public int readShort() throws IOException {
    return readShortBigEndian();
  }

  public int readInt() throws IOException {
    return readIntBigEndian();
  }

  /**
   * Performs the same read as readShort but also overwrites lastValue with the result.
   */
  public int readShortAndStore() throws IOException {
    this.lastValue = readShortBigEndian();
    return this.lastValue;
  }

  protected int readIntBigEndian()
    throws IOException
  {
    byte[] bytes = new byte[4];
    readFully(bytes);

    return ((bytes[3] & 0xFF) | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24);
  }

  protected int readShortBigEndian()
    throws IOException
  {
    byte[] bytes = new byte[2];
    readFully(bytes);

    return ((bytes[1] & 0xFF) | (bytes[0] & 0xFF) << 8);
  }

  protected String readString()
    throws IOException
  {
    byte[] bytes = readBytes();

    if (bytes != null) {
      String str = new String(bytes, charset);
      if (Krb5Debug.on(9)) {
        Krb5Debug debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[2]);
        debug.out(9, strings[0] + str);
      }
      return str;
    }

    return null;
  }
  /**
   * Reads a four-byte big-endian length and then that many bytes; a zero length yields null, so an
   * empty field and an absent one look the same.
   */
  protected byte[] readBytes()
    throws IOException
  {
    int length = readInt();

    if (length < 0) {
      throw new IOException(strings[8] + length);
    }

    // available() counts only bytes readable without blocking, so a length longer than what has
    // already arrived is rejected.
    if (length > available()) {
      throw new IOException(strings[9] + length);
    }

    if (length > 0) {
      byte[] bytes = new byte[length];
      readFully(bytes);

      if (Krb5Debug.on(9)) {
        Krb5Debug debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[5]);
        debug.out(9, strings[6] + new HexDumpEncoder().encodeBuffer(bytes));
      }

      return bytes;
    }

    return null;
  }

  // fills the whole array, or fails with how many bytes were there
  private void readFully(byte[] buffer) throws IOException {
    // BufferedInputStream.read can stop early at end of stream or when nothing more is available,
    // so a short result or -1 is reported as an error instead of being retried.
    int bytesRead = read(buffer, 0, buffer.length);
    if (bytesRead != buffer.length) {
      throw new IOException(strings[7] + buffer.length + strings[3] + bytesRead + strings[4]);
    }
  }

  /**
   * Arrays of length zero or of two or more come back unchanged; only a one-character array has
   * its character XORed with 0x26.
   */
  private static char[] toChars(String masked) {
    char[] chars = masked.toCharArray();
    int i;
    do {
      i = chars.length;
      if (i >= 2 || i == 0) {
        return chars;
      }
    } while (i == 0);
    chars[0] = (char)(chars[0] ^ 0x26);
    return chars;
  }
  /**
   * Rewrites the array in place and interns the result, so equal strings share one instance.
   */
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
    // An unset property makes the equals call throw NullPointerException; the catch sends that,
    // like a failing Charset.forName, to the default charset.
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
