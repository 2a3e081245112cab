/*
 * Builds and recognises CAN frames for system identification requests and for S88 contact status,
 * subscribe and event messages. Each CAN ID is a command base ORed with a response bit (bit 16)
 * and a 16-bit hash, and every request here is built with that bit clear. The is… checks match
 * replies by masking the command bits and testing the response bit. The parse methods read fixed
 * payload offsets and assume the matching is… check has passed first.
 */
package nl.elrivo.cs3.protocol;

public final class CS3S88Protocol {

	// CAN command bases
	private static final int CMD_S88_EVENT_BASE = 0x220000;
	private static final int CMD_SYSTEM_BASE = 0x000000;

	// SystemCmd subcommands
	private static final int SUBCMD_SYSTEM_KENNUNG = 0x0C;

	private CS3S88Protocol() {}

	// --------------------------------------------------------
	// REQUEST: System Kennung
	//   CMD: 0x000000 | RESP: b=0 | HASH
	//   D0–D3: Target UID
	//   D4: 0x0C
	// --------------------------------------------------------
	public static CanFrame buildSystemKennungRequest(int hash, int targetUid) {
		byte[] d = new byte[8];
		d[0] = (byte) ((targetUid >>> 24) & 0xFF);
		d[1] = (byte) ((targetUid >>> 16) & 0xFF);
		d[2] = (byte) ((targetUid >>> 8) & 0xFF);
		d[3] = (byte) (targetUid & 0xFF);
		d[4] = (byte) SUBCMD_SYSTEM_KENNUNG;

		// Bytes 5–7 stay zero, and the DLC of 5 covers only the UID and the subcommand.
		int canId = buildCanId(CMD_SYSTEM_BASE, false, hash);
		return new CanFrame(canId, 5, d);
	}

	// --------------------------------------------------------
	// REQUEST: S88 Status Request
	//   CMD: 0x220000 | RESP: b=0 | HASH
	//   D0–D1: S88 Kennung
	//   D2–D3: Contact Kennung
	// --------------------------------------------------------
	public static CanFrame buildS88StatusRequest(int hash, int deviceKenner, int contactKenner) {
		byte[] d = new byte[8];
		d[0] = (byte) ((deviceKenner >>> 8) & 0xFF);
		d[1] = (byte) (deviceKenner & 0xFF);
		d[2] = (byte) ((contactKenner >>> 8) & 0xFF);
		d[3] = (byte) (contactKenner & 0xFF);

		int canId = buildCanId(CMD_S88_EVENT_BASE, false, hash);
		// DLC 4 marks a status request. The subscribe variant below sends the same four bytes plus
		// 0x01 with DLC 5.
		return new CanFrame(canId, 4, d);
	}

	// --------------------------------------------------------
	// REQUEST: S88 Event Subscribe
	//   CMD: 0x220000 | RESP: b=0 | HASH
	//   D0–D1: S88 Kennung
	//   D2–D3: Contact Kennung
	//   D4: 0x01 (subscribe)
	// --------------------------------------------------------
	public static CanFrame buildS88SubscribeRequest(int hash, int deviceKenner, int contactKenner) {
		byte[] d = new byte[8];
		d[0] = (byte) ((deviceKenner >>> 8) & 0xFF);
		d[1] = (byte) (deviceKenner & 0xFF);
		d[2] = (byte) ((contactKenner >>> 8) & 0xFF);
		d[3] = (byte) (contactKenner & 0xFF);
		d[4] = 0x01;

		int canId = buildCanId(CMD_S88_EVENT_BASE, false, hash);
		return new CanFrame(canId, 5, d);
	}

	// --------------------------------------------------------
	// RESPONSE: S88 Event
	// --------------------------------------------------------
	public static boolean isS88EventResponse(CanFrame frame) {
		// Mask 0xFE0000 keeps the command bits and drops the response bit. So CAN ID 0x231234
		// gives 0x220000 with the response bit set, and it matches when the DLC is 8.
		int cmdBits = frame.getCanId() & 0xFE0000;
		boolean response = (frame.getCanId() & 0x00010000) != 0;
		return cmdBits == CMD_S88_EVENT_BASE
				&& response
				&& frame.getDlc() == 8;
	}

	// --------------------------------------------------------
	// RESPONSE: System Kennung
	// --------------------------------------------------------
	public static boolean isSystemKennungResponse(CanFrame frame) {
		int cmdBits = frame.getCanId() & 0xFE0000;
		boolean response = (frame.getCanId() & 0x00010000) != 0;
		// A DLC of at least 7 is required because parseKennungResponseKenner reads bytes 5 and 6.
		// Byte 4 must echo subcommand 0x0C.
		if (cmdBits != CMD_SYSTEM_BASE || !response || frame.getDlc() < 7)
			return false;

		byte[] d = frame.getData();
		return (d[4] & 0xFF) == SUBCMD_SYSTEM_KENNUNG;
	}

	// --------------------------------------------------------
	// Parsers
	// --------------------------------------------------------
	public static int parseKennungResponseUid(CanFrame frame) {
		byte[] d = frame.getData();
		return ((d[0] & 0xFF) << 24)
				| ((d[1] & 0xFF) << 16)
				| ((d[2] & 0xFF) << 8)
				|  (d[3] & 0xFF);
	}

	public static int parseKennungResponseKenner(CanFrame frame) {
		byte[] d = frame.getData();
		// This big-endian 16-bit value from bytes 5–6 is meaningful only after
		// isSystemKennungResponse has accepted the frame.
		return ((d[5] & 0xFF) << 8) | (d[6] & 0xFF);
	}

	public static S88EventState parseS88EventResponse(CanFrame frame) {
		byte[] d = frame.getData();

		int deviceKenner  = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
		int contactKenner = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
		int oldState      = d[4] & 0xFF;
		int newState      = d[5] & 0xFF;
		// The transition time is big-endian across bytes 6–7, so 01 F4 reads as 500.
		int time          = ((d[6] & 0xFF) << 8) | (d[7] & 0xFF);

		return new S88EventState(deviceKenner, contactKenner, oldState, newState, time);
	}

	// --------------------------------------------------------
	// CAN ID builder
	// --------------------------------------------------------
	private static int buildCanId(int commandBase, boolean response, int hash) {
		int respBit = response ? (1 << 16) : 0;
		// The hash is cut to 16 bits so it cannot spill into the response or command bits. Base
		// 0x220000 with hash 0x1234 gives 0x221234.
		return commandBase | respBit | (hash & 0xFFFF);
	}
}
