/*
 * Frames outgoing packets for the naga socket library by appending a fixed delimiter byte sequence
 * after each message's buffers; the same wrapped delimiter buffer is reused for every write.
 */
package com.nortarix.android.service.socket;

import com.nortarix.android.utils.LogUtils;

import java.nio.ByteBuffer;

import naga.NIOUtils;
import naga.PacketWriter;

public class LongDelimiterPacketWriter implements PacketWriter
{
	private static final String TAG = LongDelimiterPacketWriter.class.getSimpleName();
    private ByteBuffer m_endByte;

    public LongDelimiterPacketWriter(byte[] delimiter) {
        m_endByte = ByteBuffer.wrap(delimiter);
    }

    @Override
    public ByteBuffer[] write(ByteBuffer[] msgBuffer) {
    	LogUtils.d(TAG, "write:" + msgBuffer.toString());
        // Rewinds the shared delimiter buffer, because a previous write leaves its position at the
        // end and it would then add no bytes.
        m_endByte.rewind();
        return NIOUtils.concat(msgBuffer, m_endByte);
    }
}
