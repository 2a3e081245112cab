/*
 * Only "reversed", in any case, maps to REVERSED; all other input, including null, maps to NORMAL.
 */
package nl.elrivo.cs3.domain.categorization;

public enum Polarity
{
    NORMAL,
    REVERSED;

    public static Polarity from(String s)
    {
        return "reversed".equalsIgnoreCase(s) ? REVERSED : NORMAL;
    }
}
