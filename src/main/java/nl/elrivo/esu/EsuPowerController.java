/*
 * Sends fixed stop, go and status commands for object 1 through the shared connection and returns
 * each raw reply, with no control request around them.
 */
package nl.elrivo.esu;

import java.io.IOException;

public class EsuPowerController {

    private final EsuConnection connection;

    public EsuPowerController(EsuConnection connection) {
        this.connection = connection;
    }

    public EsuResponse stop() throws IOException {
        return connection.sendCommand("set(1,stop)");
    }

    public EsuResponse go() throws IOException {
        return connection.sendCommand("set(1,go)");
    }

    public EsuResponse getStatus() throws IOException {
        return connection.sendCommand("get(1,status)");
    }
}
