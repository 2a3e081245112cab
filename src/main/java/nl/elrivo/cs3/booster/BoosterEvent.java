package nl.elrivo.cs3.booster;

/**
 * Event emitted for booster-related protocol activity.
 *
 * <p>
 * Supported event types:
 *
 * <ul>
 *   <li>{@link Type#OVERLOAD} – short circuit / overload detected</li>
 *   <li>{@link Type#STATUS} – booster status reports</li>
 * </ul>
 */
public class BoosterEvent {

    /**
     * Booster event type.
     */
    public enum Type {

        /**
         * Short circuit or overload condition detected.
         */
        OVERLOAD,

        /**
         * Booster status report.
         */
        STATUS
    }

    /**
     * Event type.
     */
    private final Type type;

    /**
     * Booster UID.
     */
    private final int uid;

    /**
     * Booster device name.
     */
    private final String deviceName;

    /**
     * Channel number.
     */
    private final int channel;

    /**
     * Optional value field; its meaning depends on {@link #type}.
     */
    private final Integer value;

    /**
     * Event timestamp (epoch millis).
     */
    private final long timestampMillis;

    /**
     * Creates a booster event.
     *
     * @param type event type
     * @param uid booster UID
     * @param deviceName booster device name
     * @param channel channel number
     * @param value optional value (may be null)
     * @param timestampMillis event timestamp
     */
    public BoosterEvent(
            Type type,
            int uid,
            String deviceName,
            int channel,
            Integer value,
            long timestampMillis
    ) {
        // No argument is checked. Type and deviceName may be null, and value is stored as given,
        // including null.
        this.type = type;
        this.uid = uid;
        this.deviceName = deviceName;
        this.channel = channel;
        // Value is a nullable Integer, unlike in BoosterStatusChannel. Unboxing getValue without a
        // null check throws NullPointerException.
        this.value = value;
        // The timestamp comes from the caller. It is not taken from the clock here.
        this.timestampMillis = timestampMillis;
    }

    /**
     * @return event type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return booster UID
     */
    public int getUid() {
        return uid;
    }

    /**
     * @return booster device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return channel number
     */
    public int getChannel() {
        return channel;
    }

    /**
     * @return optional value (may be null)
     */
    public Integer getValue() {
        return value;
    }

    /**
     * @return event timestamp (epoch millis)
     */
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public String toString() {
        // The UID prints as eight hex digits so negative ints show their full 32 bits. For
        // example, -1 prints as 0xFFFFFFFF.
        return "BoosterEvent{" +
                "type=" + type +
                ", uid=0x" + String.format("%08X", uid) +
                ", deviceName='" + deviceName + '\'' +
                ", channel=" + channel +
                ", value=" + value +
                ", timestampMillis=" + timestampMillis +
                '}';
    }
}
