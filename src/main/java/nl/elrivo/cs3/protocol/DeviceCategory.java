/*
 * A plain list of device kinds, including UNKNOWN.
 */
package nl.elrivo.cs3.protocol;

public enum DeviceCategory {
    CS3,
    BOOSTER,
    S88_LINK,
    UNKNOWN
}
