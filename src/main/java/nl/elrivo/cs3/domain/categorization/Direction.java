/*
 * Only "backward", in any case, maps to BACKWARD; everything else, including null, maps to
 * FORWARD.
 */
package nl.elrivo.cs3.domain.categorization;

public enum Direction
{
    FORWARD,
    BACKWARD;

    public static Direction from(String s)
    {
        return "backward".equalsIgnoreCase(s) ? BACKWARD : FORWARD;
    }
}
