/*
 * Exercises LongDelimiterPacketReader with a one-byte "\r" delimiter. nextPacket returns a whole
 * packet without its delimiter, and returns null when no full packet is left. The unread tail
 * stays in the buffer, and a reader built with a maximum throws ProtocolViolationException once
 * the bytes pass it.
 */
package com.nortarix.android.service.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import naga.exception.ProtocolViolationException;

import org.junit.Test;

/** The chat socket's framing: UTF-8 packets, each closed by "\r". */
public class LongDelimiterPacketReaderTest {

    private final byte[] cr = "\r".getBytes(StandardCharsets.UTF_8);

    @Test
    public void splitsPacketsAndKeepsAnIncompleteTail() throws Exception {
        LongDelimiterPacketReader reader = new LongDelimiterPacketReader(cr);
        ByteBuffer b = ByteBuffer.wrap("{\"cmd\":\"login\"}\r{\"cmd\":\"sm".getBytes(StandardCharsets.UTF_8));

        assertArrayEquals("{\"cmd\":\"login\"}".getBytes(StandardCharsets.UTF_8), reader.nextPacket(b));
        assertNull(reader.nextPacket(b));
        // The tail {"cmd":"sm is 10 bytes, and it is left unread for a later call to finish.
        assertEquals("the tail waits for its delimiter", 10, b.remaining());
    }

    @Test(expected = ProtocolViolationException.class)
    public void rejectsAPacketPastTheMaximum() throws Exception {
        // Eleven bytes with no delimiter go past a maximum of 10.
        new LongDelimiterPacketReader(cr, 10).nextPacket(ByteBuffer.wrap(new byte[11]));
    }
}
