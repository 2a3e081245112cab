/*
 * Describes the result of applying one FeedbackEvent to stored state: the event, the earlier
 * occupied value (null if the contact was never seen) and the new value. changed counts a first
 * observation as a change, while becameOccupied and becameFree need a known earlier value.
 */
package nl.elrivo.cs3.feedback;

public final class FeedbackStateChange
{
    private final FeedbackEvent event;
    private final Boolean previousOccupied;
    private final boolean currentOccupied;

    public FeedbackStateChange(FeedbackEvent event, Boolean previousOccupied, boolean currentOccupied)
    {
        this.event = event;
        this.previousOccupied = previousOccupied;
        this.currentOccupied = currentOccupied;
    }

    public FeedbackEvent getEvent()
    {
        return event;
    }

    /**
     * Builds a new key from the event on every call; it equals the key the manager stored because
     * FeedbackKey compares by value.
     */
    public FeedbackKey getKey()
    {
        return new FeedbackKey(event.isS88(), event.getBus(), event.getModule(), event.getContact());
    }

    public Boolean getPreviousOccupied()
    {
        return previousOccupied;
    }

    public boolean isCurrentOccupied()
    {
        return currentOccupied;
    }

    public boolean isFirstObservation()
    {
        return previousOccupied == null;
    }

    public boolean changed()
    {
        return previousOccupied == null || previousOccupied.booleanValue() != currentOccupied;
    }

    public boolean becameOccupied()
    {
        // With previous null and current true, changed() returns true but this returns false; with
        // previous false and current true, both return true.
        return previousOccupied != null && !previousOccupied.booleanValue() && currentOccupied;
    }

    public boolean becameFree()
    {
        return previousOccupied != null && previousOccupied.booleanValue() && !currentOccupied;
    }

    @Override
    public String toString()
    {
        return String.format(
                "FeedbackStateChange[key=%s, previous=%s, current=%s]",
                getKey(),
                previousOccupied,
                currentOccupied);
    }
}
