/*
 * An immutable CAN frame with a 32-bit ID, a DLC and an 8-byte payload. It converts to and from
 * the 13-byte UDP form: 4 ID bytes, 1 DLC byte and 8 data bytes.
 */
package nl.elrivo.cs3.protocol;

import java.util.Arrays;

public class CanFrame {
	private final int canId;
	private final int dlc;
	private final byte[] data; // exactly 8 bytes (padded)

	public CanFrame(int canId, int dlc, byte[] data) {
		if (data == null || data.length != 8) {
			throw new IllegalArgumentException("CAN data must be exactly 8 bytes");
		}
		this.canId = canId;
		// The DLC is not checked against the payload. toUdp13 keeps only its low 8 bits and still
		// sends all 8 data bytes.
		this.dlc = dlc;
		// The payload is copied on the way in and again in getData, so no caller can change the
		// frame's bytes.
		this.data = Arrays.copyOf(data, 8);
	}

	public int getCanId() { return canId; }
	public int getDlc() { return dlc; }

	public byte[] getData() {
		return Arrays.copyOf(data, 8);
	}

	/**
	 * Convert to a 13-byte UDP CAN packet
	 */
	public byte[] toUdp13() {
		byte[] out = new byte[13];

		// 4 bytes CAN ID (big-endian)
		out[0] = (byte) ((canId >>> 24) & 0xFF);
		out[1] = (byte) ((canId >>> 16) & 0xFF);
		out[2] = (byte) ((canId >>> 8) & 0xFF);
		out[3] = (byte) (canId & 0xFF);

		// DLC
		out[4] = (byte) (dlc & 0xFF);

		// 8 data bytes (always padded)
		System.arraycopy(data, 0, out, 5, 8);

		return out;
	}

	/**
	 * Parse a 13-byte UDP packet into a CanFrame
	 */
	public static CanFrame fromUdp13(byte[] packet) {
		if (packet == null || packet.length != 13) {
			throw new IllegalArgumentException("UDP packet must be 13 bytes");
		}

		int canId =
				((packet[0] & 0xFF) << 24) |
						((packet[1] & 0xFF) << 16) |
						((packet[2] & 0xFF) << 8) |
						(packet[3] & 0xFF);

		int dlc = packet[4] & 0xFF;

		byte[] data = new byte[8];
		System.arraycopy(packet, 5, data, 0, 8);

		return new CanFrame(canId, dlc, data);
	}
}
