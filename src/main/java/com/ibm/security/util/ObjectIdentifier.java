/*
 * Holds an object identifier as an array of non-negative int arcs, filled either from dotted
 * decimal text or from the DER contents octets of an OBJECT IDENTIFIER; encoded() and toString()
 * both read that one array back out.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept as its dotted components.
 */
public final class ObjectIdentifier {
    private final int[] components;

    /** From the dotted form, such as 1.2.840.113554.1.2.2. */
    public ObjectIdentifier(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            throw new IOException("OID: " + dotted + " has fewer than two components");
        }
        components = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
                // A negative arc becomes a NumberFormatException, so it shares the IOException
                // below with non-numeric text such as "1.x".
                if (components[i] < 0) {
                    throw new NumberFormatException(parts[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("OID: bad component in " + dotted);
        }
    }

    /** Reads one encoded OBJECT IDENTIFIER from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        DerValue v = in.getDerValue();
        if (v.tag != DerValue.tag_ObjectId) {
            throw new IOException("DER: object identifier expected");
        }
        byte[] b = v.getData().readBytes(v.length());
        ArrayList<Integer> list = new ArrayList<>();
        long value = 0;
        for (int i = 0; i < b.length; i++) {
            // The check after each seven-bit shift keeps value below 2^31, so the next shift
            // cannot overflow the long.
            value = (value << 7) | (b[i] & 0x7F);
            if (value > Integer.MAX_VALUE) {
                throw new IOException("OID: component too large");
            }
            // A clear high bit ends a subidentifier: in 2a 86 48, 0x2a ends at once as 42, then
            // 6*128+0x48 gives 840.
            if ((b[i] & 0x80) == 0) {
                if (list.isEmpty()) {
                    // The first subidentifier packs two arcs as 40*X+Y with X capped at 2: 42
                    // gives 1.2, and 1079 gives 2.999.
                    int first = (int) Math.min(value / 40, 2);
                    list.add(first);
                    list.add((int) value - 40 * first);
                } else {
                    list.add((int) value);
                }
                value = 0;
            } else if (i == b.length - 1) {
                throw new IOException("OID: truncated component");
            }
        }
        if (list.isEmpty()) {
            throw new IOException("OID: empty");
        }
        components = list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The contents octets of the encoding. */
    byte[] encoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Merges the first two arcs the inverse way, so 1.2 is written as 42.
        putComponent(out, components[0] * 40 + components[1]);
        for (int i = 2; i < components.length; i++) {
            putComponent(out, components[i]);
        }
        return out.toByteArray();
    }

    private static void putComponent(ByteArrayOutputStream out, int value) {
        // Steps down from the group holding bits 28 to 31 to the highest nonzero group; a value of
        // 0 still writes one octet.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            // The first arc's digits make the builder non-empty, so each later arc gets a leading
            // dot.
            sb.append(sb.length() == 0 ? "" : ".").append(c);
        }
        return sb.toString();
    }
}
