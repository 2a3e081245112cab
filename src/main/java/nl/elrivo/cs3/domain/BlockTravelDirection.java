/*
 * Three travel modes a block can have: one direction, a preferred one, or both.
 */
package nl.elrivo.cs3.domain;

public enum BlockTravelDirection {
    SINGLE,
    PREFERRED,
    BOTH
}
