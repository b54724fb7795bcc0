/*
 * The TCP server of the SWV packet channel: the stub connects to it as the client. post writes a
 * request to the client; the bytes read back go to the listeners in whole packets (see SwvPacket
 * for the framing), the tail of a packet split across reads being held until the rest arrives.
 */
package com.fenvavio.debugcommon.swv;

import com.fenvavio.debugcommon.stub.StubServer;
import com.fenvavio.debugcommon.stub.StubServerException;

import java.io.IOException;
import java.util.Arrays;

public class SwvPacketServer extends StubServer {
	private static final int BUFFER_SIZE = 4096;

	/** Received bytes that do not yet make a whole packet */
	private byte[] pending = new byte[0];

	public SwvPacketServer(int port) throws StubServerException {
		super(port, BUFFER_SIZE, true);
	}

	/**
	 * Writes a packet to the connected client.
	 */
	void post(byte[] packet) throws SwvException {
		if (serverOutput == null) {
			throw new SwvException(Messages.getString("SwvPacketServer.0")); //$NON-NLS-1$
		}
		try {
			serverOutput.write(packet);
			serverOutput.flush();
		} catch (IOException e) {
			throw new SwvException(e.getMessage(), e);
		}
	}

	@Override
	protected void firePacketReceived(final byte[] readBuffer, final int numRead) {
		byte[] data = Arrays.copyOf(pending, pending.length + numRead);
		System.arraycopy(readBuffer, 0, data, pending.length, numRead);
		int whole = 0;
		while (whole < data.length) {
			// a byte with bit 7 set starts no packet: it is passed on for the listener to skip
			int size = 1;
			if ((data[whole] & 0x80) == 0) {
				if (data.length - whole < SwvPacket.HEADER_LENGTH) {
					break;
				}
				size = SwvPacket.getLengthFromPacket(data, whole);
			}
			if (size > data.length - whole) {
				break;
			}
			whole += size;
		}
		pending = Arrays.copyOfRange(data, whole, data.length);
		if (whole > 0) {
			super.firePacketReceived(data, whole);
		}
	}
}
