/*
 * Immutable value for one reply frame: the command text echoed in its header, its data lines and
 * the status from its closing line.
 */
package nl.elrivo.esu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EsuResponse {

    /**
     * EsuConnection.sendCommand compares this with the trimmed sent command to pair a reply with
     * its request.
     */
    private final String command;
    private final List<String> dataLines;
    /**
     * isOk treats only 0 as success; -1 is used when no <END line was read or its code could not
     * be parsed.
     */
    private final int statusCode;
    private final String statusText;

    public EsuResponse(String command, List<String> dataLines, int statusCode, String statusText) {
        this.command = command;
        // Copies the given list, and a null list becomes empty, so getDataLines never returns
        // null.
        this.dataLines = dataLines == null ? new ArrayList<>() : new ArrayList<>(dataLines);
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getDataLines() {
        return Collections.unmodifiableList(dataLines);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isOk() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "EsuResponse{" +
                "command='" + command + '\'' +
                ", statusCode=" + statusCode +
                ", statusText='" + statusText + '\'' +
                ", dataLines=" + dataLines +
                '}';
    }
}
