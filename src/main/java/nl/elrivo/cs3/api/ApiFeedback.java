package nl.elrivo.cs3.api;

import nl.elrivo.cs3.feedback.FeedbackKey;

/**
 * API-facing feedback snapshot.
 *
 * <p>
 * This representation exposes both the logical feedback identity
 * and its current occupancy state in a flattened, API-friendly form.
 */
public class ApiFeedback {

    /**
     * After construction the text fields are never null. Null becomes an empty string and other
     * values are trimmed.
     */
    private final String id;
    private final String name;

    /**
     * The address parts are stored as given, with no range check on bus, module or contact.
     */
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;

    private final String blockName;

    /**
     * Current occupancy state.
     *
     * <p>
     * null = unknown
     * true = occupied
     * false = free
     */
    private final Boolean occupied;

    /**
     * Constructs an API feedback snapshot.
     *
     * @param id logical feedback identifier
     * @param name human-readable feedback name
     * @param s88 whether this is an S88 feedback contact
     * @param bus feedback bus index
     * @param module feedback module index
     * @param contact contact index
     * @param blockName associated block name (may be empty)
     * @param occupied current occupancy state (null = unknown)
     */
    public ApiFeedback(
            String id,
            String name,
            boolean s88,
            int bus,
            int module,
            int contact,
            String blockName,
            Boolean occupied
    ) {
        this.id = id == null ? "" : id.trim();
        this.name = name == null ? "" : name.trim();

        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;

        this.blockName = blockName == null ? "" : blockName.trim();
        // Occupied is kept as given, so null still means unknown. Call hasKnownState before
        // unboxing getOccupied, because unboxing null throws.
        this.occupied = occupied;
    }

    /**
     * Creates an API feedback snapshot from a {@link FeedbackKey}.
     *
     * @param id logical feedback identifier
     * @param name feedback name
     * @param key feedback address
     * @param blockName associated block name
     * @param occupied occupancy state
     * @return API feedback snapshot
     *
     * @throws IllegalArgumentException if key is null
     */
    public static ApiFeedback from(
            String id,
            String name,
            FeedbackKey key,
            String blockName,
            Boolean occupied
    ) {
        // Fails fast because every address field is read from the key. The id, name and blockName
        // may still be null; the constructor turns them into empty strings.
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }

        return new ApiFeedback(
                id,
                name,
                key.isS88(),
                key.getBus(),
                key.getModule(),
                key.getContact(),
                blockName,
                occupied
        );
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isS88() {
        return s88;
    }

    public int getBus() {
        return bus;
    }

    public int getModule() {
        return module;
    }

    public int getContact() {
        return contact;
    }

    public String getBlockName() {
        return blockName;
    }

    /**
     * Returns occupancy state.
     *
     * @return true if occupied, false if free, null if unknown
     */
    public Boolean getOccupied() {
        return occupied;
    }

    /**
     * Indicates whether occupancy is known.
     *
     * @return true if state is known
     */
    public boolean hasKnownState() {
        return occupied != null;
    }

    @Override
    public String toString() {
        // Id, s88, block name and occupancy are left out, so two different snapshots can print the
        // same.
        return name + ", bus:" + bus + ", module:" + module + ", contact: " + contact;
    }
}
