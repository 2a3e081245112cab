/*
 * Mutable description of a block: an id, a trimmed name, and its feedback contacts, held both by
 * name and by address. It also carries a travel direction string, a length, and clearance, brake
 * and stop distances for the prev and next sides. Distances are stored as whole tenths of a
 * centimetre and can also be read as centimetres by dividing by 10. equals and hashCode use only
 * id and name, so changing the other fields does not move an instance within hash-based
 * collections.
 */
package nl.elrivo.cs3.domain;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import nl.elrivo.cs3.feedback.FeedbackKey;

/**
 * Representeert één blok met zijn feedbackpunten, rijrichting en maten.
 */
public class BlockDefinition {

    private final String id;
    private final String name;

    /**
     * Returns the string as stored; it is null until setDirection is called.
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Whole tenths of a centimetre, so 1234 means 123.4 cm; 0 is read as not measured by
     * hasMeasurements.
     */
    private int lengthTenthCm;

    /**
     * Kept as a free-form string; no code here checks it against BlockTravelDirection.
     */
    private String direction; // single | preferred | both

    private int prevClearanceTenthCm;
    private int prevBrakeTenthCm;
    private int prevStopTenthCm;

    private int nextClearanceTenthCm;
    private int nextBrakeTenthCm;
    private int nextStopTenthCm;

    /**
     * LinkedHashSet keeps insertion order and drops duplicates; names are stored trimmed, so " A "
     * and "A" collapse into one entry.
     */
    private final Set<String> feedbackNames = new LinkedHashSet<>();

    /**
     * Returns the backing set itself, so a caller can add to it directly without going through the
     * null check in addFeedbackAddress.
     */
    public Set<FeedbackKey> getFeedbackAddresses() {
        return feedbackAddresses;
    }

    private final Set<FeedbackKey> feedbackAddresses = new LinkedHashSet<>();

    /**
     * The id is kept exactly as given, null included, while a null name becomes "".
     */
    public BlockDefinition(String id, String name) {
        this.id = id;
        this.name = name == null ? "" : name.trim();
    }

    /**
     * Null is ignored; duplicates are decided by FeedbackKey's equals and hashCode.
     */
    public void addFeedbackAddress(FeedbackKey address) {
        if (address != null) {
            feedbackAddresses.add(address);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<String> getFeedbackNames() {
        return feedbackNames;
    }

    /**
     * Null and blank names are ignored, and the stored form is trimmed.
     */
    public void addFeedbackName(String feedbackName) {
        if (feedbackName != null && !feedbackName.isBlank()) {
            feedbackNames.add(feedbackName.trim());
        }
    }

    public int getPrevClearanceTenthCm() {
        return prevClearanceTenthCm;
    }

    public void setPrevClearanceTenthCm(int prevClearanceTenthCm) {
        this.prevClearanceTenthCm = prevClearanceTenthCm;
    }

    public int getPrevBrakeTenthCm() {
        return prevBrakeTenthCm;
    }

    public void setPrevBrakeTenthCm(int prevBrakeTenthCm) {
        this.prevBrakeTenthCm = prevBrakeTenthCm;
    }

    public int getPrevStopTenthCm() {
        return prevStopTenthCm;
    }

    public void setPrevStopTenthCm(int prevStopTenthCm) {
        this.prevStopTenthCm = prevStopTenthCm;
    }

    public int getNextClearanceTenthCm() {
        return nextClearanceTenthCm;
    }

    public void setNextClearanceTenthCm(int nextClearanceTenthCm) {
        this.nextClearanceTenthCm = nextClearanceTenthCm;
    }

    public int getNextBrakeTenthCm() {
        return nextBrakeTenthCm;
    }

    public void setNextBrakeTenthCm(int nextBrakeTenthCm) {
        this.nextBrakeTenthCm = nextBrakeTenthCm;
    }

    public int getNextStopTenthCm() {
        return nextStopTenthCm;
    }

    public void setNextStopTenthCm(int nextStopTenthCm) {
        this.nextStopTenthCm = nextStopTenthCm;
    }

    /**
     * Dividing by 10.0 keeps the fraction: 1234 becomes 123.4, while integer division would give
     * 123.
     */
    public double getLengthCm() {
        return lengthTenthCm / 10.0;
    }

    public double getPrevClearanceCm() {
        return prevClearanceTenthCm / 10.0;
    }

    public double getPrevBrakeCm() {
        return prevBrakeTenthCm / 10.0;
    }

    public double getPrevStopCm() {
        return prevStopTenthCm / 10.0;
    }

    public double getNextClearanceCm() {
        return nextClearanceTenthCm / 10.0;
    }

    public double getNextBrakeCm() {
        return nextBrakeTenthCm / 10.0;
    }

    public double getNextStopCm() {
        return nextStopTenthCm / 10.0;
    }

    @Override
    public String toString() {
        return "BlockDefinition{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", feedbackAddresses=" + feedbackAddresses +
                ", feedbackNames=" + feedbackNames +
                ", direction='" + direction + '\'' +
                ", lengthCm=" + getLengthCm() +
                ", prevClearanceCm=" + getPrevClearanceCm() +
                ", prevBrakeCm=" + getPrevBrakeCm() +
                ", prevStopCm=" + getPrevStopCm() +
                ", nextClearanceCm=" + getNextClearanceCm() +
                ", nextBrakeCm=" + getNextBrakeCm() +
                ", nextStopCm=" + getNextStopCm() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The pattern match also accepts subclasses, binding the cast result to that.
        if (!(o instanceof BlockDefinition that)) {
            return false;
        }
        // Feedback, direction and distances are ignored, so two blocks with the same id and name
        // are equal even if their contacts differ.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    public int getLengthTenthCm() {
        return lengthTenthCm;
    }

    public void setLengthTenthCm(int lengthTenthCm) {
        this.lengthTenthCm = lengthTenthCm;
    }

    /**
     * A zero or negative length both count as having no measurements.
     */
    public boolean hasMeasurements() {
        return lengthTenthCm > 0;
    }
}
