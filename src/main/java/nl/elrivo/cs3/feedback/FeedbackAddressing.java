/*
 * Pairs a FeedbackKey with two 16-bit identifiers, a device value and a contact value, which
 * toString prints as four-digit uppercase hex.
 */
package nl.elrivo.cs3.feedback;

public class FeedbackAddressing
{
    private final FeedbackKey feedbackKey;

    private final int deviceKenner;

    private final int contactKenner;

    public FeedbackAddressing(FeedbackKey feedbackKey, int deviceKenner, int contactKenner)
    {
        this.feedbackKey = feedbackKey;
        // Masking keeps only the low 16 bits, so 0x12345 is stored as 0x2345 and -1 as 0xFFFF, and
        // the "%04X" output stays four digits.
        this.deviceKenner = deviceKenner & 0xFFFF;
        this.contactKenner = contactKenner & 0xFFFF;
    }

    public FeedbackKey getFeedbackKey()
    {
        return feedbackKey;
    }

    public int getDeviceKenner()
    {
        return deviceKenner;
    }

    public int getContactKenner()
    {
        return contactKenner;
    }

    @Override
    public String toString()
    {
        return "FeedbackAddressing{"
                + "feedbackKey=" + feedbackKey
                + ", deviceKenner=0x" + String.format("%04X", deviceKenner)
                + ", contactKenner=0x" + String.format("%04X", contactKenner)
                + '}';
    }
}
