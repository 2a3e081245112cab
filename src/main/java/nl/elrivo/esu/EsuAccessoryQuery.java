/*
 * Reads the accessory list with one queryObjects request and turns each reply line into an
 * EsuAccessoryInfo. Fields are found by searching for their markers rather than by position. The
 * leading number becomes the object id, the quoted name fields are set when present, and the
 * comma-separated addrext value is split into separate addresses.
 */
package nl.elrivo.esu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EsuAccessoryQuery {

    private final EsuConnection connection;

    public EsuAccessoryQuery(EsuConnection connection) {
        this.connection = connection;
    }

    public List<EsuAccessoryInfo> queryAccessories() throws IOException {
        EsuResponse response = connection.sendCommand(
                "queryObjects(11,name1,name2,name3,addrext)"
        );

        if (!response.isOk()) {
            // A reply that is not ok is raised as an IOException instead of being returned as an
            // empty list.
            throw new IOException("ESU accessory query failed: " + response);
        }

        List<EsuAccessoryInfo> result = new ArrayList<>();

        for (String line : response.getDataLines()) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Elke regel begint met het object-id, gevolgd door de opgevraagde velden
            String[] parts = line.split(" ", 2);
            // Lines with a single token, or whose first token is not an integer, are skipped
            // without error.
            if (parts.length < 2) {
                continue;
            }

            int objectId;
            try {
                objectId = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ex) {
                continue;
            }

            EsuAccessoryInfo info = new EsuAccessoryInfo(objectId);

            parseField(line, "name1", info::setName1);
            parseField(line, "name2", info::setName2);
            parseField(line, "name3", info::setName3);

            String addrext = extractBracketValue(line, "addrext");
            if (addrext != null) {
                for (String part : addrext.split(",")) {
                    info.addAddress(part);
                }
            }

            result.add(info);
        }

        return result;
    }

    private void parseField(String line, String fieldName, Consumer<String> setter) {
        String value = extractQuotedValue(line, fieldName);
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * Takes the text between the first fieldName[" and the next "] after it; returns null if
     * either is missing, so the setter is not called.
     */
    private String extractQuotedValue(String line, String fieldName) {
        String marker = fieldName + "[\"";
        int start = line.indexOf(marker);
        if (start < 0) {
            return null;
        }

        start += marker.length();
        int end = line.indexOf("\"]", start);
        if (end < 0) {
            return null;
        }

        return line.substring(start, end);
    }

    private String extractBracketValue(String line, String fieldName) {
        String marker = fieldName + "[";
        int start = line.indexOf(marker);
        if (start < 0) {
            return null;
        }

        start += marker.length();
        int end = line.indexOf("]", start);
        if (end < 0) {
            return null;
        }

        return line.substring(start, end);
    }
}
