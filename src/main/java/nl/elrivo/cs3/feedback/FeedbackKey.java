/*
 * Identifies one feedback contact by S88 flag, bus, module and contact. equals and hashCode both
 * use all four, so keys built separately from the same numbers match, as in the HashMap inside
 * FeedbackStateManager.
 */
package nl.elrivo.cs3.feedback;

import java.util.Objects;

public final class FeedbackKey
{
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;

    public FeedbackKey(boolean s88, int bus, int module, int contact)
    {
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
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

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof FeedbackKey))
        {
            return false;
        }

        FeedbackKey that = (FeedbackKey) o;
        return s88 == that.s88
                && bus == that.bus
                && module == that.module
                && contact == that.contact;
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, so equal keys always produce the same
        // hash.
        return Objects.hash(s88, bus, module, contact);
    }

    @Override
    public String toString()
    {
        return String.format(
                "FeedbackKey[s88=%s,bus=%d,module=%d,contact=%d]",
                s88, bus, module, contact);
    }
}
