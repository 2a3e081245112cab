/*
 * Immutable record of one accessory entry as produced by MagnetartikelParser, holding id, name,
 * type, protocol, stellung, schaltzeit, decoder, sid and mfxUid. The constructor stores the values
 * as given. The three is-methods test the protocol, and summary and toString give two text
 * renderings for output.
 */
package nl.elrivo.cs3.domain;

import nl.elrivo.cs3.domain.categorization.Protocol;

public class ImportedAccessoryDefinition {

    /**
     * A primitive int, so a null Integer passed here would throw on unboxing; the parser only
     * builds an instance once an id was parsed.
     */
    private final int id;
    private final String name;
    private final String type;
    private final Protocol protocol;
    private final int stellung;
    private final int schaltzeit;
    private final String decoder;
    /**
     * sid and mfxUid stay nullable so an absent value shows as null, whereas stellung and
     * schaltzeit default to 0.
     */
    private final Integer sid;
    private final Integer mfxUid;

    public ImportedAccessoryDefinition(
            int id,
            String name,
            String type,
            Protocol protocol,
            int stellung,
            int schaltzeit,
            String decoder,
            Integer sid,
            Integer mfxUid
    ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.protocol = protocol;
        this.stellung = stellung;
        this.schaltzeit = schaltzeit;
        this.decoder = decoder;
        this.sid = sid;
        this.mfxUid = mfxUid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getStellung() {
        return stellung;
    }

    public int getSchaltzeit() {
        return schaltzeit;
    }

    public String getDecoder() {
        return decoder;
    }

    public Integer getSid() {
        return sid;
    }

    public Integer getMfxUid() {
        return mfxUid;
    }

    /**
     * Each check is an exact comparison, so UNKNOWN or a null protocol makes all three return
     * false.
     */
    public boolean isDcc() {
        return protocol == Protocol.DCC;
    }

    public boolean isMotorola() {
        return protocol == Protocol.MOTOROLA;
    }

    public boolean isMfx() {
        return protocol == Protocol.MFX;
    }

    /**
     * Null text fields print as "-", and mfxUid prints as 0x plus eight hex digits, so 255 becomes
     * 0x000000FF.
     */
    public String summary() {
        return "id=" + id +
                " name=" + (name != null ? name : "-") +
                " type=" + (type != null ? type : "-") +
                " protocol=" + protocol +
                " stellung=" + stellung +
                " schaltzeit=" + schaltzeit +
                " decoder=" + (decoder != null ? decoder : "-") +
                " sid=" + (sid != null ? sid : "-") +
                " mfxUid=" + (mfxUid != null ? String.format("0x%08X", mfxUid) : "-");
    }

    @Override
    public String toString() {
        // Unlike summary, nulls appear here as null, and mfxUid is printed in decimal.
        return "ImportedAccessoryDefinition{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", protocol=" + protocol +
                ", stellung=" + stellung +
                ", schaltzeit=" + schaltzeit +
                ", decoder='" + decoder + '\'' +
                ", sid=" + sid +
                ", mfxUid=" + mfxUid +
                '}';
    }
}
