/*
 * Turns a FeedbackKey into a flat contact number: 16 contacts per module, modules counted from 1,
 * plus 1000 per bus for S88 keys. Non-S88 keys ignore the bus.
 */
package nl.elrivo.cs3.feedback;

public final class FeedbackAddressingUtil
{
    private FeedbackAddressingUtil()
    {
    }

    public static int buildContactKenner(FeedbackKey key)
    {
        if (key.isS88())
        {
            if (key.getBus() == 0)
            {
                // Module 2, contact 5 gives 16 + 5 = 21; the same contact on S88 bus 3 gives 3021.
                return ((key.getModule() - 1) * 16) + key.getContact();
            }

            return (key.getBus() * 1000)
                    + ((key.getModule() - 1) * 16)
                    + key.getContact();
        }

        return ((key.getModule() - 1) * 16) + key.getContact();
    }
}
