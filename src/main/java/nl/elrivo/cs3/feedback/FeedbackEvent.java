/*
 * Immutable report for one feedback contact: an S88 flag, bus, module, contact, a raw address and
 * whether the contact is occupied. FeedbackStateManager.update builds its FeedbackKey from the
 * flag, bus, module and contact only, so two events that differ just in raw address update the
 * same state entry.
 */
package nl.elrivo.cs3.feedback;

public final class FeedbackEvent
{
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    /**
     * Used only by the getter and toString here; it takes no part in equality or state tracking.
     */
    private final int rawAddress;
    private final boolean occupied;

    public FeedbackEvent(boolean s88, int bus, int module, int contact, int rawAddress, boolean occupied)
    {
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
        this.rawAddress = rawAddress;
        this.occupied = occupied;
    }

    public boolean isS88()
    {
        return s88;
    }

    public int getBus()
    {
        return bus;
    }

    public int getModule()
    {
        return module;
    }

    public int getContact()
    {
        return contact;
    }

    public int getRawAddress()
    {
        return rawAddress;
    }

    public boolean isOccupied()
    {
        return occupied;
    }

    @Override
    public String toString()
    {
        return String.format(
                "Feedback[s88=%s, bus=%d, module=%d, contact=%d, addr=%d, occupied=%s]",
                s88, bus, module, contact, rawAddress, occupied);
    }
}
