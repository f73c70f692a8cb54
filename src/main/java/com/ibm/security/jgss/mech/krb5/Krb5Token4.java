package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Common base of the wrap tokens for aes session keys (RFC 4121 style):
 * a 16-byte header (token id 05 04, flags, filler, checksum length, rotate
 * count, sequence number), then data and checksum or the encrypted data and
 * header. Type 1 is wrapped, type 2 received, type 3 the unwrapped data.
 */
abstract class Krb5Token4 extends Krb5Token
{
  /** The sealed (privacy) bit of the flag byte. */
  protected static final byte[] privacyMask = { 2 };

  protected int tokenType;
  protected int seqNumber;
  protected boolean initiator;
  protected EncryptionKey key;
  protected MessageProp msgProp;
  /** The flag bytes of the token: the flag byte is at index 0. */
  protected byte[] tokenBytes;

  protected Krb5Token4(int tokenType, byte[] tokenBytes, MessageProp msgProp,
                       int seqNumber, boolean initiator, EncryptionKey key)
  {
    this.tokenType = tokenType;
    this.tokenBytes = tokenBytes;
    this.msgProp = msgProp;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.key = key;
  }

  abstract byte[] wrap() throws GSSException;

  abstract Krb5Token unwrap() throws GSSException;

  /** The data of an unwrapped (type 3) token. */
  abstract byte[] getPayload() throws GSSException;

  byte[] getToken() throws GSSException
  {
    return wrap();
  }

  Krb5Token duplicate() throws GSSException
  {
    return unwrap();
  }

  /** The first 8 header bytes; checksum length and rotate count are 0. */
  protected byte[] buildHeader()
  {
    int flags = (initiator ? 0 : 1) | (msgProp.getPrivacy() ? privacyMask[0] : 0);
    return new byte[] { 5, 4, (byte) flags, -1, 0, 0, 0, 0 };
  }

  protected ParsedWrapToken parseToken(byte[] token)
  {
    return new ParsedWrapToken(token);
  }

  /** HMAC-SHA1-96 with the usage over data | header. */
  protected byte[] computeChecksum(byte[] header, byte[] data, int offset, int length,
                                   int usage, EncryptionKey key) throws GSSException
  {
    return new MicComputer(Arrays.copyOfRange(data, offset, offset + length), header, key, initiator, usage).compute();
  }

  /** A received token split into its parts. */
  static class ParsedWrapToken
  {
    private final byte[] header;
    private final byte[] payload;
    private final int checksumLength;

    ParsedWrapToken(byte[] token)
    {
      header = Arrays.copyOf(token, 16);
      checksumLength = (header[4] & 0xFF) << 8 | header[5] & 0xFF;
      header[4] = header[5] = 0; // as it was checksummed
      payload = Arrays.copyOfRange(token, 16, token.length);
    }

    /** The header as the sender checksummed it. */
    byte[] getToken() { return header; }

    byte[] getTokenBytes() { return new byte[] { header[2] }; }

    byte[] getSeqBytes() { return Arrays.copyOfRange(header, 8, 16); }

    /** Data and checksum, or the cipher text. */
    byte[] getPayload() { return payload; }

    int getChecksumLength() { return checksumLength; }

    boolean isPrivacy() { return (header[2] & privacyMask[0]) != 0; }

    /** Whether the header copy that ends the decrypted data is this header. */
    boolean isHeaderOf(byte[] decrypted) { return Arrays.equals(Arrays.copyOfRange(decrypted, decrypted.length - 16, decrypted.length), header); }
  }
}
