package nl.elrivo.cs3.accessory;

/**
 * Representeert een gedecodeerd schakel-event.
 */
public class AccessoryEvent {

    /**
     * The UID is a 32-bit value held in a signed int. Values above 0x7FFFFFFF read as negative
     * here.
     */
    private final int accessoryUid;
    private final int port;
    private final int state;
    /**
     * The extra values are stored as given. Nothing limits them to a byte range.
     */
    private final int extra6;
    private final int extra7;

    /**
     * Construeert een nieuw schakel-event.
     *
     * @param accessoryUid schakel-UID
     * @param port         poortindex die de wijziging rapporteert
     * @param state        ruwe statuswaarde
     * @param extra6       extra data byte 1
     * @param extra7       extra data byte 2
     */
    public AccessoryEvent(int accessoryUid, int port, int state, int extra6, int extra7) {
        this.accessoryUid = accessoryUid;
        this.port = port;
        this.state = state;
        this.extra6 = extra6;
        this.extra7 = extra7;
    }

    /**
     * Retourneert de UID van de schakel die dit event heeft aangemaakt.
     *
     * @return schakel-UID
     */
    public int getAccessoryUid() {
        return accessoryUid;
    }

    /**
     * Retourneert de gerapporteerde poortindex.
     *
     * @return poortindex
     */
    public int getPort() {
        return port;
    }

    /**
     * Retourneert de ruwe statuswaarde.
     *
     * @return statuscode
     */
    public int getState() {
        return state;
    }

    /**
     * Retourneert extra byte 1.
     *
     * @return extra byte 1
     */
    public int getExtra6() {
        return extra6;
    }

    /**
     * Retourneert extra byte 2.
     *
     * @return extra byte 2
     */
    public int getExtra7() {
        return extra7;
    }

    /**
     * Bepaalt of dit event een impulstype bewerking aangeeft.
     *
     * @return true als status of een van de extra bytes niet 0 is
     */
    public boolean isPulseLike() {
        // An event counts as pulse-like only if at least one of the three values is non-zero.
        return state != 0 || extra6 != 0 || extra7 != 0;
    }

    @Override
    public String toString() {
        // The UID is printed both unsigned and as hex so negative ints read correctly. For
        // example, -1 prints as 4294967295 and 0xFFFFFFFF.
        return "AccessoryEvent{" +
                "accessoryUid=" + Integer.toUnsignedString(accessoryUid) +
                ", accessoryUidHex=0x" + String.format("%08X", accessoryUid) +
                ", port=" + port +
                ", state=" + state +
                ", extra6=" + extra6 +
                ", extra7=" + extra7 +
                '}';
    }
}
