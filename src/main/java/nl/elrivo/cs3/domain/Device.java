package nl.elrivo.cs3.domain;

import java.util.Map;
import java.util.TreeMap;

import nl.elrivo.cs3.protocol.CS3Protocol;
import nl.elrivo.cs3.protocol.DeviceCategory;

/**
 * Represents a single device known on the bus.
 *
 * <p>
 * This class aggregates information about a device gathered from:
 *
 * <ul>
 *   <li>ping / discovery packets</li>
 *   <li>status fragments</li>
 * </ul>
 *
 * A device may initially appear as {@code UNKNOWN} and become identified
 * once enough status data has been received.
 *
 * <p>
 * Status information is received in multiple indexed fragments. This class
 * keeps those fragments and extracts metadata such as:
 *
 * <ul>
 *   <li>device category</li>
 *   <li>article number</li>
 *   <li>human-readable display name</li>
 * </ul>
 */
public class Device {

    /**
     * Unique 32-bit device identifier.
     */
    private final int uid;

    /**
     * Currently classified device category.
     */
    private DeviceCategory category = DeviceCategory.UNKNOWN;

    /**
     * Optional article number.
     */
    private String articleNumber;

    /**
     * Human-readable display name.
     */
    private String displayName;

    /**
     * Last source byte observed during ping discovery.
     */
    private int lastSource;

    /**
     * Last length code observed during ping discovery.
     */
    private int lastLengthCode;

    /**
     * Last raw ping payload.
     */
    private byte[] lastPingPayload;

    /**
     * Map of received status fragments, keyed by fragment index.
     */
    private final Map<Integer, byte[]> statusFragments = new TreeMap<>();

    /**
     * Creates a new device instance for the given UID.
     *
     * @param uid unique device identifier
     */
    public Device(int uid) {
        this.uid = uid;

        // These UIDs get fixed metadata at construction, so they have a name before any status
        // arrives. A later status classification can overwrite it.
        if (uid == 1668522446) {
            category = DeviceCategory.CS3;
            articleNumber = "61206";
            displayName = "sulp 3 noitatS lartneC";
        } else if (uid == 1396196200) {
            category = DeviceCategory.S88_LINK;
            articleNumber = "38806";
            displayName = "88S kniL";
        } else if (uid == 1668522447) {
            displayName = "ecafretnI yradnoceS 3SC";
        }
    }

    /**
     * @return the device UID
     */
    public int getUid() {
        return uid;
    }

    /**
     * @return current device category
     */
    public DeviceCategory getCategory() {
        return category;
    }

    /**
     * @return optional article number
     */
    public String getArticleNumber() {
        return articleNumber;
    }

    /**
     * @return human-readable name if available, otherwise a fallback value
     */
    public String getDisplayName() {
        // Fallback order is the explicit name, then the category's enum name, then the UID as
        // eight hex digits. For example, 0xABCD becomes UID_0000ABCD.
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        if (category != DeviceCategory.UNKNOWN) {
            return category.name();
        }
        return String.format("UID_%08X", uid);
    }

    /**
     * @return last observed source byte from ping discovery
     */
    public int getLastSource() {
        return lastSource;
    }

    /**
     * @return last observed length code from ping discovery
     */
    public int getLastLengthCode() {
        return lastLengthCode;
    }

    /**
     * @return copy of the last ping payload bytes
     */
    public byte[] getLastPingPayload() {
        return lastPingPayload == null ? null : lastPingPayload.clone();
    }

    /**
     * Updates device state based on a discovered ping packet.
     *
     * <p>
     * The ping response provides:
     * <ul>
     *   <li>source byte</li>
     *   <li>length code</li>
     *   <li>payload snapshot</li>
     * </ul>
     *
     * @param frame parsed frame from ping discovery
     */
    public void updateFromPing(CS3Protocol.ParsedFrame frame) {
        this.lastSource = frame.getSource();
        this.lastLengthCode = frame.getLengthCode();
        // Stored without cloning here, unlike the status fragments. getLastPingPayload clones on
        // read.
        this.lastPingPayload = frame.getData();
    }

    /**
     * Stores a received status fragment.
     *
     * <p>
     * After storing the fragment, classification logic is triggered.
     *
     * @param index fragment index
     * @param data  fragment payload
     */
    public void putStatusFragment(int index, byte[] data) {
        // The fragment is cloned, so later writes to the caller's array do not change stored data.
        // An existing index is replaced, and null data throws NullPointerException.
        statusFragments.put(index, data.clone());
        // Classification reruns over all stored fragments after every put, so the result reflects
        // the full set, not just this fragment.
        classifyFromStatusFragments();
    }

    /**
     * @return a copy of all received status fragments
     */
    public Map<Integer, byte[]> getStatusFragments() {
        // The map is copied, but the byte arrays inside are shared with this device, so callers
        // must not modify them.
        return new TreeMap<>(statusFragments);
    }

    /**
     * Returns a compact one-line summary for logging.
     */
    public String summary() {
        return String.format(
                "Device uid=0x%08X type=%s article=%s name=%s",
                uid,
                category,
                articleNumber == null ? "-" : articleNumber,
                getDisplayName()
        );
    }

    /**
     * Attempts to classify the device based on status payload content.
     *
     * <p>
     * This method inspects ASCII-decoded fragments and matches known
     * product names and article numbers.
     *
     * <p>Supported patterns:
     * <ul>
     *   <li>Central Station 3</li>
     *   <li>Link S88</li>
     *   <li>Booster</li>
     * </ul>
     */
    private void classifyFromStatusFragments() {
        // Checks run in this order and the first match wins. If nothing matches, the earlier
        // category, article number and name are kept.
        String allText = buildCombinedAscii().toLowerCase();

        if (allText.contains("central station 3")) {
            category = DeviceCategory.CS3;
            articleNumber = "60216";
            displayName = "Central Station 3 plus";
            return;
        }

        if (allText.contains("link s88") || allText.contains("60883")) {
            category = DeviceCategory.S88_LINK;
            articleNumber = "60883";
            displayName = "Link S88";
            return;
        }

        if (allText.contains("booster") || allText.contains("60175")) {
            category = DeviceCategory.BOOSTER;
            articleNumber = "60175";
            displayName = "Booster";
        }
    }

    /**
     * Builds a combined ASCII representation of all valid status fragments.
     *
     * <p>
     * Each fragment is decoded into ASCII and only meaningful text is kept
     * (filters out binary noise).
     *
     * @return combined ASCII string
     */
    private String buildCombinedAscii() {
        StringBuilder sb = new StringBuilder();

        // The TreeMap iterates in fragment-index order, so text split across fragments joins in
        // sequence, separated by single spaces.
        for (byte[] fragment : statusFragments.values()) {
            String part = ascii(fragment);
            if (looksLikeUsefulText(part)) {
                if (!sb.isEmpty()) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }

        return sb.toString().trim();
    }

    /**
     * Converts a byte array into a printable ASCII string.
     *
     * <p>
     * Non-printable bytes are replaced with spaces; fewer than three
     * printable bytes yield an empty string.
     *
     * @param data binary payload
     * @return ASCII representation
     */
    public static String ascii(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int printable = 0;

        for (byte b : data) {
            // Each byte is masked to 0..255 first. Only 32..126 count as printable; every other
            // byte becomes a space.
            int v = b & 0xFF;
            if (v >= 32 && v <= 126) {
                sb.append((char) v);
                printable++;
            } else {
                sb.append(' ');
            }
        }

        // Runs of whitespace collapse to one space. For example, bytes 'A',0,0,'B','C' give "A
        // BC", which has three printable bytes and is returned.
        String result = sb.toString().replaceAll("\\s+", " ").trim();
        return printable < 3 ? "" : result;
    }

    /**
     * Heuristic filter to detect whether a decoded ASCII string is meaningful.
     *
     * @param s decoded string
     * @return true if it likely contains useful text
     */
    private static boolean looksLikeUsefulText(String s) {
        // Passes only with at least three letters or digits. Punctuation-only text such as "..."
        // is dropped even though ascii kept it.
        if (s == null || s.isBlank()) {
            return false;
        }
        if (s.length() < 3) {
            return false;
        }

        int lettersOrDigits = 0;
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                lettersOrDigits++;
            }
        }

        return lettersOrDigits >= 3;
    }

    /**
     * Returns detailed device information for debugging.
     *
     * <p>
     * Includes:
     * <ul>
     *   <li>UID</li>
     *   <li>category</li>
     *   <li>article number</li>
     *   <li>display name</li>
     *   <li>all status fragments</li>
     *   <li>ASCII interpretation</li>
     * </ul>
     */
    public String dumpDetails() {
        StringBuilder sb = new StringBuilder();

        sb.append("=== DEVICE DETAILS ===\n");
        sb.append(String.format("uid=0x%08X%n", uid));
        sb.append(String.format("type=%s%n", category));
        sb.append(String.format("article=%s%n", articleNumber == null ? "-" : articleNumber));
        sb.append(String.format("name=%s%n", getDisplayName()));

        // Without fragments, the header lines are still returned so the dump is never empty.
        if (statusFragments.isEmpty()) {
            sb.append("no status fragments\n");
            return sb.toString();
        }

        sb.append("\nstatus fragments:\n");

        for (var e : statusFragments.entrySet()) {
            int index = e.getKey();
            byte[] data = e.getValue();

            sb.append(String.format("fragment[%d]: %s%n", index, CS3Protocol.toHex(data)));
            sb.append(String.format("ascii      : %s%n", ascii(data)));
        }

        return sb.toString();
    }
}
