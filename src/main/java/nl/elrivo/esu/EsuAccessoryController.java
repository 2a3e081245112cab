/*
 * Switches one side of an accessory in Motorola or DCC form by sending a command ending in "+" and
 * then one ending in "-" over the shared connection.
 */
package nl.elrivo.esu;

import java.io.IOException;

public class EsuAccessoryController {

    private final EsuConnection connection;

    public EsuAccessoryController(EsuConnection connection) {
        this.connection = connection;
    }

    public EsuResponse switchMotorolaGreen(int address) throws IOException {
        return pulse("MOT", address, "g");
    }

    public EsuResponse switchMotorolaRed(int address) throws IOException {
        return pulse("MOT", address, "r");
    }

    public EsuResponse switchDccGreen(int address) throws IOException {
        return pulse("DCC", address, "g");
    }

    public EsuResponse switchDccRed(int address) throws IOException {
        return pulse("DCC", address, "r");
    }

    private EsuResponse pulse(String protocolPrefix, int address, String side)
            throws IOException {

        if (address <= 0) {
            throw new IllegalArgumentException("address must be > 0");
        }

        if (!"g".equals(side) && !"r".equals(side)) {
            throw new IllegalArgumentException("side must be g or r");
        }

        // For example, switchDccRed(12) builds DCC12r and sends set(11,switch[DCC12r+]) followed
        // by set(11,switch[DCC12r-]).
        String base = protocolPrefix + address + side;

        // aan → terug
        EsuResponse on = connection.sendCommand("set(11,switch[" + base + "+])");

        // If the first command fails, its response is returned at once and the "-" command is
        // never sent.
        if (!on.isOk()) {
            return on;
        }

        return connection.sendCommand("set(11,switch[" + base + "-])");
    }
}
