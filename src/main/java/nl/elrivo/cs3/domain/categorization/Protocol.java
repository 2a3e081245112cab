/*
 * Parses a protocol name ignoring case. "mot", "mm2" and "motorola" all give MOTOROLA, and null or
 * unrecognised text gives UNKNOWN.
 */
package nl.elrivo.cs3.domain.categorization;

public enum Protocol
{
    DCC,
    MOTOROLA,
    MFX,
    UNKNOWN;

    public static Protocol from(String s)
    {
        if (s == null)
        {
            return UNKNOWN;
        }

        return switch (s.toLowerCase())
        {
            case "dcc" -> DCC;
            case "mot", "mm2", "motorola" -> MOTOROLA;
            case "mfx" -> MFX;
            default -> UNKNOWN;
        };
    }
}
