/*
 * A value object for one decoded S88 contact change. It holds the module and contact kenner, the
 * old and new state and the transition time, as the parser reads them.
 */
package nl.elrivo.cs3.protocol;

public class S88EventState {

	private final int deviceKenner;   // S88 module kenner
	private final int contactKenner;  // Contact kenner
	private final int oldState;
	private final int newState;
	private final int time;           // Transition time (big-endian)

	public S88EventState(int deviceKenner,
						int contactKenner,
	                     int oldState,
	                     int newState,
	                     int time) {
		this.deviceKenner = deviceKenner;
		this.contactKenner = contactKenner;
		this.oldState = oldState;
		this.newState = newState;
		this.time = time;
	}

	public int getDeviceKenner() {
		return deviceKenner;
	}

	public int getContactKenner() {
		return contactKenner;
	}

	public int getOldState() {
		return oldState;
	}

	public int getNewState() {
		return newState;
	}

	public int getTime() {
		return time;
	}

	public boolean isOccupied() {
		// Any nonzero new state counts as occupied, not only 1.
		return newState != 0;
	}

	@Override
	public String toString() {
		// Kenners print as four uppercase hex digits, so 1 becomes 0x0001.
		return "S88EventState{" +
				"deviceKenner=0x" + String.format("%04X", deviceKenner) +
				", contactKenner=0x" + String.format("%04X", contactKenner) +
				", oldState=" + oldState +
				", newState=" + newState +
				", time=" + time +
				'}';
	}
}
