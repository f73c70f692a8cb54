/*
 * Writes values with Krb5OutputStream and reads them back in the same order with Krb5InputStream.
 * It then feeds the reader byte counts it must refuse.
 */
package com.ibm.security.krb5.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Krb5OutputStream writes what Krb5InputStream reads back; bad counts are refused.
 */
public class Krb5StreamTest {

    @Test
    public void valuesRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Krb5OutputStream out = new Krb5OutputStream(bytes);
        out.writeInt(-2);
        // 0xBEEF reads back as the positive 48879, so readShort yields the unsigned value.
        out.writeShort(0xBEEF);
        out.writeString("EXAMPLE.COM");
        // A null string must read back as null.
        out.writeString(null);
        // readBytes reads a four-byte count and then that many bytes, so the count 3 is written
        // before the raw bytes.
        out.writeInt(3);
        out.write(new byte[] {7, (byte) 0x80, 0});
        out.flush();
        Krb5InputStream in = new Krb5InputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(-2, in.readInt());
        assertEquals(0xBEEF, in.readShort());
        assertEquals("EXAMPLE.COM", in.readString());
        assertNull(in.readString());
        assertArrayEquals(new byte[] {7, (byte) 0x80, 0}, in.readBytes());
    }

    @Test
    public void badCountsAreRefused() {
        // The first count is 0xfffffffe, which is -2 as a signed int. The second is 0x7fffffff
        // with only two bytes behind it. Both must raise IOException.
        byte[][] inputs = {
            {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, 1, 2}, // negative
            {0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1, 2}, // far more than there is
        };
        for (byte[] input : inputs) {
            try {
                new Krb5InputStream(new ByteArrayInputStream(input)).readBytes();
                // fail's AssertionError is not an IOException, so an accepted count still fails
                // the test.
                fail("count accepted: " + input[0]);
            } catch (IOException expected) {
            }
        }
    }
}
