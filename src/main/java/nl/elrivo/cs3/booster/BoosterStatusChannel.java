/*
 * Holds one immutable snapshot of a booster channel's status value, together with the device uid,
 * the device name and the time it was observed. The constructor sets every field once and the
 * getters only read them back. toString prints the uid as eight hex digits.
 */
package nl.elrivo.cs3.booster;

/**
 * Represents a single booster channel status.
 */
public class BoosterStatusChannel {

    /**
     * Raw 32-bit uid; negative ints are legal here and print as their two's complement.
     */
    private final int uid;
    private final String deviceName;

    /**
     * Channel index.
     */
    private final int channel;

    /**
     * Booster-specific status value.
     */
    private final int value;

    /**
     * Timestamp when this status was observed.
     */
    private final long timestampMillis;

    public BoosterStatusChannel(
            int uid,
            String deviceName,
            int channel,
            int value,
            long timestampMillis
    ) {
        this.uid = uid;
        this.deviceName = deviceName;
        this.channel = channel;
        this.value = value;
        this.timestampMillis = timestampMillis;
    }

    public int getUid() {
        return uid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getChannel() {
        return channel;
    }

    public int getValue() {
        return value;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public String toString() {
        // %08X on an int formats its unsigned bit pattern, so a uid of -1 prints as 0xFFFFFFFF.
        return "BoosterStatusChannel{" +
                "uid=0x" + String.format("%08X", uid) +
                ", deviceName='" + deviceName + '\'' +
                ", channel=" + channel +
                ", value=" + value +
                ", timestampMillis=" + timestampMillis +
                '}';
    }
}
