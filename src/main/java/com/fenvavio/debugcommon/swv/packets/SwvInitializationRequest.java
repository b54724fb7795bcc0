/*
 * Holds the init and baud text fields of an SWV reply: handleReplyPayload cuts them out of the
 * payload, and formatPayload prints them back.
 */
package com.fenvavio.debugcommon.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvInitializationRequest extends SwvPacket {
	String init;
	String baud;
	public SwvInitializationRequest() {
		super((byte) 0x01);
		formatRadix = 10;
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatString(sb,"init", init);		
		formatString(sb,"baud", baud);		
	}

	@Override
	protected int handleReplyPayload(boolean nak,byte[] packet, int offset, int payloadLength) {
		// The fields have fixed widths: payload bytes 0 to 10 are init and bytes 11 to 15 are
		// baud. A nak or a shorter payload leaves them unset and fails the reply.
		if (nak || payloadLength < 16) {
			return 1;
		}
		init = new String(packet, offset, 11);
		baud = new String(packet, offset + 11, 5);
		return 0;
	}
}
