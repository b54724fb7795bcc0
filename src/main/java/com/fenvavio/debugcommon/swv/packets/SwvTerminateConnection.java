/*
 * Builds a terminate packet with code 0x0f and a one-byte payload set to STOP_COLLECTING. It
 * prints nothing for the payload and ignores any reply, nak or not, always returning 0 from the
 * reply handler.
 */
package com.fenvavio.debugcommon.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvTerminateConnection extends SwvPacket {
	private static final int LENGTH = 1;
	public static final byte STOP_COLLECTING = 0;
	public static final byte CONTINUE_COLLECTING = 1;

	public SwvTerminateConnection() {
		super((byte) 0x0f);
		byte[] payload = getPayload(LENGTH);
		payload[0] = STOP_COLLECTING;
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		return 0;
	}
}
