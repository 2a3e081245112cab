/*
 * Builds the 13-byte command frames sent to the controller and decodes received frames into
 * ParsedFrame objects. Most builders fill the 8-byte payload with a big-endian 32-bit UID in bytes
 * 0–3, followed by command-specific bytes. They hand it to buildFrame, which adds the 16-bit
 * command, the CLIENT_ID source and the length code. parse reverses that layout, and commandName,
 * knownDeviceName and the hex helpers turn the numbers into log text.
 */
package nl.elrivo.cs3.protocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds and parses the CS3 controller command protocol.
 * <p>
 * Message structure:
 * - 13 bytes total
 * - 2 bytes command (for example, ACCESSORY = 0x16)
 * - 2 bytes source; outgoing frames use CLIENT_ID
 * - 1 length code byte
 * - 8 bytes of data
 */
public final class CS3Protocol {
	private CS3Protocol() {
	}


	public static final int SYSTEM = 0x00;

	public static final int LOC_SPEED = 0x08;
	public static final int LOC_DIRECTION = 0x0A;
	public static final int LOC_FUNCTION = 0x0C;

	public static final int ACCESSORY = 0x16;

	public static final int PING = 0x30;
	public static final int STATUS_CONFIG = 0x3A;
	public static final int INIT = 0x36;

	public static final int FEEDBACK_EVENT = 0x23;

	/**
	 * Every frame built by buildFrame carries this value in bytes 2–3, as 0xBF then 0x46.
	 */
	public static final int CLIENT_ID = 0xBF46;

	public static final int ACCESSORY_CONTROL_RELEASE = 0x06;
	public static final int ACCESSORY_CONTROL_PULSE = 0x08;

	public static final int ACCESSORY_DEFAULT_EXTRA6 = 0x00;
	public static final int ACCESSORY_DEFAULT_RELEASE_EXTRA7 = 0x00;
	public static final int ACCESSORY_DEFAULT_PULSE_EXTRA7 = 0xFA;

	public static final int SYSTEM_REPLY = 0x01;

	public static final int SYSTEM_SUBCMD_OVERLOAD = 0x0A;
	public static final int SYSTEM_SUBCMD_STATUS = 0x0B;

    private static final Logger log = LogManager.getLogger(CS3Protocol.class);


	/**
	 * The length code is written as given and is not checked against the payload. All 8 payload
	 * bytes are always copied, so unused trailing bytes go out as they are. For example, command
	 * 0x16 with length code 0x06 starts the frame 00 16 BF 46 06.
	 */
	public static byte[] buildFrame(int command, int lengthCode, byte[] data8) {
		if (data8 == null || data8.length != 8) {
			throw new IllegalArgumentException("Payload must be exactly 8 bytes");
		}
		byte[] frame = new byte[13];
		frame[0] = (byte) ((command >> 8) & 0xFF);
		frame[1] = (byte) (command & 0xFF);
		frame[2] = (byte) 0xBF;
		frame[3] = (byte) 0x46;
		frame[4] = (byte) (lengthCode & 0xFF);
		System.arraycopy(data8, 0, frame, 5, 8);
		return frame;
	}

	public static byte[] systemStatusRequest(int uid, int channel) {
		return buildFrame(SYSTEM, 0x06, new byte[]{
				(byte) ((uid >> 24) & 0xFF),
				(byte) ((uid >> 16) & 0xFF),
				(byte) ((uid >> 8) & 0xFF),
				(byte) (uid & 0xFF),
				(byte) SYSTEM_SUBCMD_STATUS,
				(byte) (channel & 0xFF),
				0x00,
				0x00
		});
	}
	/**
	 * Always builds a release frame with both extra bytes at their defaults, whatever the state.
	 */
	public static byte[] accessory(int accessoryId,int port,int state) {
		return accessoryRelease(accessoryId, port, state, ACCESSORY_DEFAULT_EXTRA6, ACCESSORY_DEFAULT_RELEASE_EXTRA7);
	}

	public static byte[] accessory(int accessoryId, int port, int state, int extra6, int extra7) {
		// Pulse is chosen when state, extra6 or extra7 differs from its default of 0x00. So state
		// 1 with both extras 0 yields control 0x08, and all three at 0 yields 0x06.
		int control = isAccessoryPulseFrame(state, extra6, extra7)
				? ACCESSORY_CONTROL_PULSE
				: ACCESSORY_CONTROL_RELEASE;
		return accessoryFrame(control, accessoryId, port, state, extra6, extra7);
	}

	public static byte[] locomotiveSpeed(int locId, int systemSpeed) {
		// The speed is clamped to 0..1023 before being split into two big-endian bytes, so 1500 is
		// sent as 03 FF and -5 as 00 00.
		int speed = Math.max(0, Math.min(1023, systemSpeed));

		return buildFrame(LOC_SPEED, 0x06, new byte[] {
				(byte) ((locId >> 24) & 0xFF),
				(byte) ((locId >> 16) & 0xFF),
				(byte) ((locId >> 8) & 0xFF),
				(byte) (locId & 0xFF),
				(byte) ((speed >> 8) & 0xFF),
				(byte) (speed & 0xFF),
				0x00,
				0x00
		});
	}

	public static byte[] locomotiveDirection(int locId, int direction) {
		// Only the low 8 bits of direction are sent, in payload byte 4.
		return buildFrame(LOC_DIRECTION, 0x05, new byte[] {
				(byte) ((locId >> 24) & 0xFF),
				(byte) ((locId >> 16) & 0xFF),
				(byte) ((locId >> 8) & 0xFF),
				(byte) (locId & 0xFF),
				(byte) (direction & 0xFF),
				0x00,
				0x00,
				0x00
		});
	}

	/**
	 * The control value travels in the length-code position of the frame, not in the payload.
	 */
	private static byte[] accessoryFrame(int control, int accessoryId, int port, int state, int extra6, int extra7) {
		return buildFrame(ACCESSORY, control, new byte[]{
				(byte) ((accessoryId >> 24) & 0xFF),
				(byte) ((accessoryId >> 16) & 0xFF),
				(byte) ((accessoryId >> 8) & 0xFF),
				(byte) (accessoryId & 0xFF),
				(byte) (port & 0xFF),
				(byte) (state & 0xFF),
				(byte) (extra6 & 0xFF),
				(byte) (extra7 & 0xFF)
		});
	}

	public static byte[] accessoryPulse(int accessoryId, int port, int state, int extra6, int extra7) {
		return accessoryFrame(ACCESSORY_CONTROL_PULSE, accessoryId, port, state, extra6, extra7);
	}

	public static byte[] accessoryRelease(int accessoryId, int port, int state, int extra6, int extra7) {
		return accessoryFrame(ACCESSORY_CONTROL_RELEASE, accessoryId, port, state, extra6, extra7);
	}

	private static boolean isAccessoryPulseFrame(int state, int extra6, int extra7) {
		return state != ACCESSORY_DEFAULT_EXTRA6 || extra6 != ACCESSORY_DEFAULT_EXTRA6 || extra7 != ACCESSORY_DEFAULT_RELEASE_EXTRA7;
	}

	public static byte[] init() {
		return buildFrame(INIT, 0x05, new byte[]{
				0x00,
				0x00,
				0x00,
				0x00,
				0x11,
				0x00,
				0x00,
				0x00
		});
	}

	public static byte[] ping() {
		return buildFrame(PING, 0x00, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
	}

	public static byte[] systemGo() {
		// systemGo and systemStop differ only in payload byte 4, 0x01 versus 0x00, and both use
		// UID 0.
		return buildFrame(SYSTEM, 0x05, new byte[]{0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00});
	}

	public static byte[] systemStop() {
		return buildFrame(SYSTEM, 0x05, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
	}

	/**
	 * Takes the UID as four separate bytes in big-endian order and puts subcommand 0x0C in payload
	 * byte 4.
	 */
	public static byte[] querySystemState(byte uid0, byte uid1, byte uid2, byte uid3) {
		return buildFrame(SYSTEM, 0x05, new byte[]{uid0, uid1, uid2, uid3, 0x0C, 0x00, 0x00, 0x00});
	}

    public static String commandName(int command) {
        // Each reply code listed is its request code plus one, for example 0x3B after
        // STATUS_CONFIG 0x3A. Any other value renders as four hex digits, so 0x42 becomes
        // UNKNOWN_0x0042.
        return switch (command) {
            case SYSTEM -> "SYSTEM";
            case LOC_SPEED -> "LOC_SPEED";
            case LOC_DIRECTION -> "LOC_DIRECTION";
            case LOC_FUNCTION -> "LOC_FUNCTION";
            case ACCESSORY -> "ACCESSORY";
            case PING -> "PING";
            case STATUS_CONFIG -> "STATUS_CONFIG";
            case INIT -> "INIT";
            case FEEDBACK_EVENT -> "FEEDBACK_EVENT";
            case SYSTEM_REPLY -> "SYSTEM_REPLY";
            case 0x09 -> "LOC_SPEED_REPLY";
            case 0x0B -> "LOC_DIRECTION_REPLY";
            case 0x0D -> "LOC_FUNCTION_REPLY";
            case 0x17 -> "ACCESSORY_REPLY";
            case 0x31 -> "PING_REPLY";
            case 0x3B -> "STATUS_CONFIG_REPLY";
            default -> String.format("UNKNOWN_0x%04X", command);
        };
    }

	public static String knownDeviceName(int uid) {
		// Only UID 0 has a name, and any other UID prints as eight hex digits, so 0x1234 becomes
		// UID_00001234.
		return switch (uid) {
			case 0x00000000 -> "GLOBAL";
			default -> String.format("UID_%08X", uid);
		};
	}

	/**
	 * Masking each byte with 0xFF stops sign extension, so bytes FF 80 give 65408 rather than a
	 * negative value.
	 */
	public static int u16(byte hi, byte lo) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	/**
	 * A first byte of 0x80 or more makes the result negative, because it lands in the int sign
	 * bit.
	 */
	public static int u32(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
	}

	/**
	 * Produces uppercase two-digit pairs separated by single spaces, so bytes 0x0A and 0xFF give
	 * 0A FF.
	 */
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static String toHex8(byte[] data) {
		if (data == null || data.length != 8) {
			return "<invalid>";
		}
		return toHex(data);
	}

	public static byte[] locomotiveFunction(int locId, int functionNumber, int value) {
		// Both the function number and its value are clamped to 0..31, so a value of 40 is sent as
		// 0x1F.
		int function = Math.max(0, Math.min(0x1F, functionNumber));
		int functionValue = Math.max(0, Math.min(0x1F, value));

		return buildFrame(LOC_FUNCTION, 0x06, new byte[] {
				(byte) ((locId >> 24) & 0xFF),
				(byte) ((locId >> 16) & 0xFF),
				(byte) ((locId >> 8) & 0xFF),
				(byte) (locId & 0xFF),
				(byte) (function & 0xFF),
				(byte) (functionValue & 0xFF),
				0x00,
				0x00
		});
	}

	/**
	 * The UID is always read from payload bytes 0–3, whatever the command. For frames whose
	 * payload holds something else, it is just those bytes reinterpreted.
	 */
	public static ParsedFrame parse(byte[] frame) {
		if (frame == null || frame.length != 13) {
			throw new IllegalArgumentException("Frame must be exactly 13 bytes");
		}
		int command = u16(frame[0], frame[1]);
		int source = u16(frame[2], frame[3]);
		int lenCode = frame[4] & 0xFF;
		byte[] data = new byte[8];
		System.arraycopy(frame, 5, data, 0, 8);
		int uid = u32(data[0], data[1], data[2], data[3]);
		return new ParsedFrame(command, source, lenCode, data, uid);
	}

	/**
	 * Holds the payload array it was given by reference. getData returns a clone on each call, so
	 * callers of the getter cannot change the stored bytes.
	 */
	public static final class ParsedFrame {
		private final int command;
		private final int source;
		private final int lengthCode;
		private final byte[] data;
		private final int uid;

		public ParsedFrame(int command, int source, int lengthCode, byte[] data, int uid) {
			this.command = command;
			this.source = source;
			this.lengthCode = lengthCode;
			this.data = data;
			this.uid = uid;
		}

		public final int getCommand() {
			return command;
		}

		public final int getSource() {
			return source;
		}

		public final int getLengthCode() {
			return lengthCode;
		}

		public final byte[] getData() {
			return data.clone();
		}

		public final int getUid() {
			return uid;
		}

		public String summary() {
			// Feedback events are logged without the uid field. All other frames include it, with
			// UID 0 shown as GLOBAL.
			if (command == FEEDBACK_EVENT) {
				return String.format("%s src=0x%04X len=%d payload=%s",
						commandName(command), source, lengthCode, toHex8(data));
			}

			return String.format("%s src=0x%04X len=%d uid=%s payload=%s",
					commandName(command), source, lengthCode, knownDeviceName(uid), toHex8(data));
		}
        @Override
		public String toString() {
			return summary();
		}
	}

	public static byte[] statusConfig(int uid, int index) {
		// The index travels in payload byte 4, low 8 bits only.
		return buildFrame(STATUS_CONFIG, 0x05, new byte[] {
				(byte) ((uid >> 24) & 0xFF),
				(byte) ((uid >> 16) & 0xFF),
				(byte) ((uid >> 8) & 0xFF),
				(byte) (uid & 0xFF),
				(byte) (index & 0xFF),
				0x00,
				0x00,
				0x00
		});
	}
    
    public static boolean isPing(byte[] message) {
    	// Reads only the first two bytes, so the array must hold at least two; its length is not
    	// otherwise checked.
    	int command = ((message[0] & 0xFF) << 8) | (message[1] & 0xFF);
    	return command == PING;
    }
}
