package com.ibm.misc;

/**
 * Hex dump of bytes: sixteen a line, each line led by its offset and
 * followed by the printable characters.
 */
public class HexDumpEncoder {

    /** The bytes as one line of hex digit pairs. */
    public String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes as a dump of sixteen a line. */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    sb.append(String.format("%02X ", bytes[i] & 0xFF));
                    char c = (char) (bytes[i] & 0xFF);
                    text.append(c >= 0x20 && c < 0x7F ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
