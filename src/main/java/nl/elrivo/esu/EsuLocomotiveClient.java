/*
 * Asks the connection for the list of locomotive objects and turns each data line of the reply
 * into an EsuLocomotiveInfo. A line is read as a leading integer object id followed by key[value]
 * fields for addr, name and protocol. Lines that do not start with an id and a space are skipped,
 * and missing or unreadable fields become null instead of failing the whole list.
 */
package nl.elrivo.esu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EsuLocomotiveClient {

    private final EsuConnection connection;

    public EsuLocomotiveClient(EsuConnection connection) {
        this.connection = connection;
    }

    public List<EsuLocomotiveInfo> queryLocomotives() throws IOException {
        // One blocking round trip. A non-zero status becomes an IOException carrying the whole
        // response, while a timeout already arrives as an IOException from sendCommand.
        EsuResponse response = connection.sendCommand("queryObjects(10, addr, name, protocol)");

        if (!response.isOk()) {
            throw new IOException("ESU queryObjects failed: " + response);
        }

        List<EsuLocomotiveInfo> result = new ArrayList<>();

        for (String line : response.getDataLines()) {
            EsuLocomotiveInfo locomotive = parseLocomotiveLine(line);
            if (locomotive != null) {
                result.add(locomotive);
            }
        }

        return result;
    }

    /**
     * Example: 1001 addr[3] name["Shunter"] protocol[DCC128] gives id 1001, address 3, name
     * Shunter and protocol DCC128. "abc addr[3]" returns null because the id is not a number.
     */
    private EsuLocomotiveInfo parseLocomotiveLine(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }

        String trimmed = line.trim();

        int firstSpace = trimmed.indexOf(' ');
        if (firstSpace < 0) {
            return null;
        }

        int objectId;
        try {
            objectId = Integer.parseInt(trimmed.substring(0, firstSpace).trim());
        } catch (NumberFormatException ex) {
            return null;
        }

        Integer address = parseIntegerProperty(trimmed, "addr");
        String name = parseStringProperty(trimmed, "name");
        String protocol = parseBareProperty(trimmed, "protocol");

        return new EsuLocomotiveInfo(objectId, address, name, protocol);
    }

    /**
     * Null for an absent key, an empty value or a non-integer such as addr[x].
     */
    private Integer parseIntegerProperty(String line, String key) {
        String value = parseBracketValue(line, key);
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Removes one pair of surrounding double quotes when both are present; otherwise the trimmed
     * value is returned as is.
     */
    private String parseStringProperty(String line, String key) {
        String value = parseBracketValue(line, key);
        if (value == null) {
            return null;
        }

        value = value.trim();

        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }

        return value;
    }

    private String parseBareProperty(String line, String key) {
        String value = parseBracketValue(line, key);
        return value == null ? null : value.trim();
    }

    /**
     * Takes the text after the first occurrence of key[ up to the next ], or returns null if
     * either is missing. Example: key addr on "1 addr[3] name[x]" gives "3".
     */
    private String parseBracketValue(String line, String key) {
        String marker = key + "[";
        int start = line.indexOf(marker);
        if (start < 0) {
            return null;
        }

        start += marker.length();
        int end = line.indexOf(']', start);
        if (end < 0) {
            return null;
        }

        return line.substring(start, end);
    }
}
