/*
 * Read-only wrapper around one EsuLocomotiveInfo that adds protocol normalization and matching by
 * protocol and address. Protocol names are folded to a few canonical forms, so differently written
 * names of the same family compare equal.
 */
package nl.elrivo.esu;

public class EsuLocomotiveAdapter {

    private final EsuLocomotiveInfo info;

    public EsuLocomotiveAdapter(EsuLocomotiveInfo info) {
        // Rejects null so every getter can dereference info without checks.
        if (info == null) {
            throw new IllegalArgumentException("info must not be null");
        }
        this.info = info;
    }

    public EsuLocomotiveInfo getInfo() {
        return info;
    }

    public int getObjectId() {
        return info.getObjectId();
    }

    public Integer getAddress() {
        return info.getAddress();
    }

    public String getName() {
        return info.getName();
    }

    /**
     * Returns the normalized form, not the raw string stored in info.
     */
    public String getProtocol() {
        return normalizeProtocol(info.getProtocol());
    }

    /**
     * False when the locomotive has no address. Example: info with address 3 and protocol "dcc128"
     * matches ("DCC", 3), since both sides normalize to DCC. A null or blank protocol on either
     * side normalizes to an empty string and matches only another null or blank one.
     */
    public boolean matches(String protocol, int address) {
        if (info.getAddress() == null) {
            return false;
        }

        return info.getAddress() == address &&
                normalizeProtocol(info.getProtocol())
                        .equals(normalizeProtocol(protocol));
    }

    /**
     * Trims and upper-cases, then maps names starting with DCC, MFX, MM or MOTOROLA to one family
     * name; anything else comes back upper-cased. Example: "mm2" becomes MOTOROLA and "sx" becomes
     * SX.
     */
    private String normalizeProtocol(String protocol) {
        if (protocol == null) {
            return "";
        }

        String p = protocol.trim().toUpperCase();

        if (p.startsWith("DCC")) {
            return "DCC";
        }

        if (p.startsWith("MFX")) {
            return "MFX";
        }

        if (p.startsWith("MM") || p.startsWith("MOTOROLA")) {
            return "MOTOROLA";
        }

        return p;
    }

    @Override
    public String toString() {
        return "EsuLocomotiveAdapter{" +
                "objectId=" + getObjectId() +
                ", address=" + getAddress() +
                ", name='" + getName() + '\'' +
                ", protocol='" + getProtocol() + '\'' +
                '}';
    }
}
