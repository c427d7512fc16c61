package com.nortarix.android.service.socket;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

/**
 * 以多字节分隔符拆分数据包的Packet Reader
 */
public class LongDelimiterPacketReader implements PacketReader {

    private byte[] m_delimiter;
    private volatile int m_maxPacketSize;

    /**
     * Create a PacketReader that delimits packets by delimiter<br>
     * <p/>
     * No max packet size is set
     *
     * @param longDelimiter Used to delimit packets
     */
    public LongDelimiterPacketReader(byte[] longDelimiter) {
        this(longDelimiter, -1);
    }

    /**
     * Create PacketReader that delimits packets by delimiter<br>
     *
     * @param delimiter     Used to delimit packets
     * @param maxPacketSize Maximum size of packets in number of bytes, if exceeded an
     *                      {@link ProtocolViolationException} is thrown
     */
    public LongDelimiterPacketReader(byte[] delimiter, int maxPacketSize) {
        // -1 means no limit. Any other value below 1 is rejected.
        if (maxPacketSize < 1 && maxPacketSize != -1) {
            throw new IllegalArgumentException(
                    "Max packet size must be larger that 1, was: " + maxPacketSize
            );
        }
        m_delimiter = delimiter;
        m_maxPacketSize = maxPacketSize;
    }

    /**
     * Get the maximum size of packets
     *
     * @return Maximum size of packets in number of bytes
     */
    public int getMaxPacketSize() {
        return m_maxPacketSize;
    }

    /**
     * Set the maximum packet size
     *
     * @param maxPacketSize Maximum packet size in number of bytes
     */
    public void setMaxPacketSize(int maxPacketSize) {
        m_maxPacketSize = maxPacketSize;
    }

    /**
     * Look for the next packet, returns the packet contents if one was
     * found, otherwise null is returned.
     */
    @Override
    public byte[] nextPacket(ByteBuffer b) throws ProtocolViolationException {
        // The mark lets the reader rewind to the packet start on a match, or leave all bytes
        // unread when no full packet has arrived yet.
        b.mark();
        int index = 0;
        int consumed = 0;
        byte[] buffer = new byte[m_delimiter.length];
        // Compares the delimiter at every byte offset, advancing one byte after each mismatch.
        while (b.remaining() >= m_delimiter.length) {
            b.get(buffer);
            boolean equal = true;
            for (int j = 0; j < m_delimiter.length; j++) {
                if (buffer[j] != m_delimiter[j]) {
                    equal = false;
                    break;
                }
            }
            if (equal) {
                // buffer的内容和dilmiter相同
                byte[] data = new byte[index];
                // Rewinds, copies index payload bytes, then consumes the delimiter so the buffer
                // sits at the next packet.
                b.reset();
                b.get(data);
                b.get(buffer);
                return data;
            } else {
                index += 1;
                consumed += 1;
                b.position(b.position() - m_delimiter.length + 1);
            }
            // With a max of 10 and a one-byte delimiter, the exception comes once 11 bytes pass
            // without a delimiter.
            if (m_maxPacketSize > 0 && consumed > m_maxPacketSize) {
                throw new ProtocolViolationException("Packet exceeds max " + m_maxPacketSize);
            }
        }
        // Incomplete data stays in the buffer for the next call.
        b.reset();
        return null;
    }
}
