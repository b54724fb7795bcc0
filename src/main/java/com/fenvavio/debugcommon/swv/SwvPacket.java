/*
 * One request of the SWV packet channel and the reply to it. Requests and replies share one
 * framing, five header bytes and then the payload:
 *   [command 0x00-0x7F] [sequence 0-127] [status: 0 ACK, other NAK] [length low] [length high]
 * where length counts the payload bytes. Requests carry status 0, so a request echoed back as it
 * is reads as its own ACK. The manager gives each request its sequence and matches the reply by it.
 */
package com.fenvavio.debugcommon.swv;

public abstract class SwvPacket {
	static final int HEADER_LENGTH = 5;
	private static final int COMMAND = 0;
	private static final int SEQUENCE = 1;
	private static final int STATUS = 2;
	private static final int LENGTH = 3;

	private final byte command;
	private byte sequence;
	private byte[] payload = new byte[0];
	private boolean done = false;
	private String error = null;

	/** Radix of the payload bytes in the trace text */
	protected int formatRadix = 16;

	protected SwvPacket(byte command) {
		this.command = command;
	}

	/**
	 * Adds the packet's own fields to the trace text.
	 */
	protected abstract void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength);

	/**
	 * Takes in a non-empty reply payload.
	 * @return 0 when the reply is good
	 */
	protected abstract int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength);

	/**
	 * @return A new outgoing payload of this length, for the caller to fill in
	 */
	protected byte[] getPayload(int length) {
		payload = new byte[length];
		return payload;
	}

	protected void formatString(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append('=').append(value);
	}

	/**
	 * Posts the packet through this manager and waits for the reply.
	 * @throws SwvException when the post fails, the reply is a NAK or bad, or no reply came in time
	 */
	void post(SwvManager manager) throws SwvException {
		if (manager.postPacket(this)) {
			throw new SwvException(error);
		}
	}

	public static byte getCommandFromPacket(byte[] packet, int offset) {
		return packet[offset + COMMAND];
	}

	public static byte getSequenceFromPacket(byte[] packet, int offset) {
		return packet[offset + SEQUENCE];
	}

	/**
	 * @return The length of the whole packet, header included
	 */
	public static int getLengthFromPacket(byte[] packet, int offset) {
		return HEADER_LENGTH + ((packet[offset + LENGTH] & 0xFF) | (packet[offset + LENGTH + 1] & 0xFF) << 8);
	}

	/**
	 * Reads the reply at offset, recording an error for a NAK or a rejected payload.
	 * @return The number of bytes the reply takes
	 */
	int processReply(byte[] packet, int offset) {
		int status = packet[offset + STATUS];
		int length = getLengthFromPacket(packet, offset) - HEADER_LENGTH;
		int result = length > 0 ? handleReplyPayload(status != 0, packet, offset + HEADER_LENGTH, length) : 0;
		if (status != 0 || result != 0) {
			setError(String.format("SWV command 0x%02x failed: status %d, result %d", command, status, result)); //$NON-NLS-1$
		}
		return HEADER_LENGTH + length;
	}

	synchronized void notifyCompleted() {
		done = true;
		notifyAll();
	}

	synchronized boolean completed() {
		return done;
	}

	void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	byte[] toBytes() {
		byte[] packet = new byte[HEADER_LENGTH + payload.length];
		packet[COMMAND] = command;
		packet[SEQUENCE] = sequence;
		packet[LENGTH] = (byte) payload.length;
		packet[LENGTH + 1] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, packet, HEADER_LENGTH, payload.length);
		return packet;
	}

	String formatPostPacket(byte[] packet) {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		formatString(sb, "command", String.format("0x%02x", command)); //$NON-NLS-1$ //$NON-NLS-2$
		formatString(sb, "sequence", Integer.toString(sequence)); //$NON-NLS-1$
		StringBuilder bytes = new StringBuilder();
		for (int i = HEADER_LENGTH; i < packet.length; i++) {
			bytes.append(i > HEADER_LENGTH ? " " : "").append(Integer.toString(packet[i] & 0xFF, formatRadix)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		formatString(sb, "payload", "[" + bytes + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		formatPayload(sb, packet, HEADER_LENGTH, packet.length - HEADER_LENGTH);
		return sb.toString();
	}

	public boolean isError() {
		return error != null;
	}

	void setError(String error) {
		this.error = error;
	}
}
