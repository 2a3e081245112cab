/*
 * Immutable entry for one locomotive function: a number plus an optional type and value, which
 * LocomotiveDefinition.functionsSummary leaves out when they are null.
 */
package nl.elrivo.cs3.domain;

public class LocomotiveFunctionDefinition
{
    private final int number;
    /**
     * Integer rather than int, so "not set" (null) stays distinct from 0.
     */
    private final Integer type;
    private final Integer value;

    public LocomotiveFunctionDefinition(int number, Integer type, Integer value)
    {
        this.number = number;
        this.type = type;
        this.value = value;
    }

    public int getNumber()
    {
        return number;
    }

    public Integer getType()
    {
        return type;
    }

    public Integer getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "LocomotiveFunctionDefinition{"
                + "number=" + number
                + ", type=" + type
                + ", value=" + value
                + '}';
    }
}
