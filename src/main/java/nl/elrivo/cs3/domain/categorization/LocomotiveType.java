/*
 * Parses a type name ignoring case into DIESEL, ELECTRIC or STEAM. Null and any other text, such
 * as "hybrid", give UNKNOWN.
 */
package nl.elrivo.cs3.domain.categorization;

public enum LocomotiveType
{
    DIESEL,
    ELECTRIC,
    STEAM,
    UNKNOWN;

    public static LocomotiveType from(String s)
    {
        if (s == null)
        {
            return UNKNOWN;
        }

        return switch (s.toLowerCase())
        {
            case "diesel" -> DIESEL;
            case "electric" -> ELECTRIC;
            case "steam" -> STEAM;
            default -> UNKNOWN;
        };
    }
}
