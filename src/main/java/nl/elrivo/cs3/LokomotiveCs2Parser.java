/*
 * Turns the station's locomotive list text into LocomotiveDefinition objects. The URI overload
 * opens the stream as UTF-8 and hands a reader to the reader overload. That overload walks the
 * lines, keeping one open record map and its list of function maps. Each bare word, or the end of
 * input, hands the open record to buildLocomotive, which converts the raw strings. parseInt and
 * parseHex return a fallback instead of throwing, so a malformed or missing number does not stop
 * the import.
 */
package nl.elrivo.cs3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.elrivo.cs3.domain.LocomotiveDefinition;
import nl.elrivo.cs3.domain.LocomotiveFunctionDefinition;
import nl.elrivo.cs3.domain.categorization.Protocol;

/**
 * Reads the station's locomotive list. Each "lokomotive" line opens a record, filled by the
 * ".key=value" lines after it; a ".funktionen" line opens one function, filled by "..key=value"
 * lines.
 */
public class LokomotiveCs2Parser {

    /**
     * The try-with-resources closes both the reader and the stream, whether the reader overload
     * returns or throws.
     */
    public List<LocomotiveDefinition> parse(URI uri) throws Exception {
        try (InputStream in = uri.toURL().openStream();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return parse(reader);
        }
    }

    /**
     * Returns the locomotives in file order. Lines before the first "lokomotive" word, such as the
     * "[lokomotive]" title and a "version" record, add nothing, and empty input gives an empty
     * list.
     */
    public List<LocomotiveDefinition> parse(BufferedReader reader) throws Exception {
        List<LocomotiveDefinition> result = new ArrayList<>();

        String line;
        // A null value means no locomotive record is open, so dot lines are ignored until the next
        // "lokomotive" word.
        Map<String, String> locomotive = null;
        // Holds the open record's function maps in the order their ".funktionen" lines appear.
        List<Map<String, String>> functions = new ArrayList<>();

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("[")) continue;

            // A bare word closes the open record. Only "lokomotive" opens a new one, so other
            // records such as "version" are skipped.
            if (!line.startsWith(".")) {
                if (locomotive != null) {
                    result.add(buildLocomotive(locomotive, functions));
                }
                locomotive = "lokomotive".equals(line) ? new HashMap<>() : null;
                // Without a fresh list, the previous record's functions would be attached to the
                // next locomotive as well.
                functions = new ArrayList<>();
                continue;
            }

            if (locomotive == null) continue;

            // Matched only after trimming, so " .funktionen" counts too. It opens an empty
            // function map that the following ".." lines fill.
            if (".funktionen".equals(line)) {
                functions.add(new HashMap<>());
                continue;
            }

            // The line is split at the first '=' only, so a value may itself contain '='. A line
            // without '=' is skipped.
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();

            // A one-dot key such as ".adresse" is stored as "adresse". A two-dot key goes into the
            // last opened function with both dots stripped, and ".." lines before any
            // ".funktionen" are dropped.
            if (!key.startsWith("..")) {
                locomotive.put(key.substring(1), value);
            } else if (!functions.isEmpty()) {
                functions.get(functions.size() - 1).put(key.substring(2), value);
            }
        }

        // The last record has no bare word after it, so it is flushed here.
        if (locomotive != null) {
            result.add(buildLocomotive(locomotive, functions));
        }

        return result;
    }

    private LocomotiveDefinition buildLocomotive(Map<String, String> values, List<Map<String, String>> functionValues) {
        List<LocomotiveFunctionDefinition> functions = new ArrayList<>();

        for (Map<String, String> function : functionValues) {
            // A function without a number is dropped.
            Integer number = parseInt(function.get("nr"), null);
            // For example "..nr=1" with "..typ=8" and no "..wert" gives function 1 with type 8 and
            // a null value.
            if (number != null) {
                functions.add(new LocomotiveFunctionDefinition(number, parseInt(function.get("typ"), null), parseInt(function.get("wert"), null)));
            }
        }

        // The type is kept as written, for example "mm2_dil8", next to the normalized protocol
        // name.
        String rawType = values.get("typ");

        // The function count is the number of functions kept after those without a number are
        // dropped. Address and uid are read as hex, so ".adresse=0x18" gives 24, and a missing
        // address gives 0.
        return new LocomotiveDefinition(
                values.get("name"),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                parseHex(values.get("adresse"), 0),
                parseProtocol(rawType).name(),
                0,
                0,
                null,
                functions.size(),
                parseHex(values.get("uid"), null),
                null,
                values.get("icon"),
                parseInt(values.get("tachomax"), 0),
                parseInt(values.get("velocity"), 0),
                parseInt(values.get("volume"), 0),
                "1".equals(values.get("richtung")),
                parseHex(values.get("mfxuid"), null),
                rawType,
                functions
        );
    }

    /**
     * Every Motorola typ (mm2_prg, mm2_dil8, ...) maps to MOTOROLA; dcc and mfx map to themselves.
     */
    private Protocol parseProtocol(String rawType) {
        // For example "MM2_DIL8" is lowercased to "mm2_dil8" and maps to MOTOROLA. A null type
        // becomes "" and is passed to Protocol.from.
        String t = rawType == null ? "" : rawType.trim().toLowerCase();
        return t.startsWith("mm") ? Protocol.MOTOROLA : Protocol.from(t);
    }

    private Integer parseInt(String value, Integer fallback) {
        try {
            // Null, blank or non-numeric text throws inside the try, and the fallback is returned.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Reads "0x4006" or "4006" as hex, up to all 32 bits, so an mfxuid of 0xFFFFFFFF stays -1.
     */
    private Integer parseHex(String value, Integer fallback) {
        try {
            // A null value throws at trim and returns the fallback, as does text that is not hex.
            String v = value.trim().toLowerCase();
            // For example "0xf3a1b2c4" becomes "f3a1b2c4". That exceeds Integer.MAX_VALUE, but
            // parseUnsignedInt keeps its bits in a negative int.
            return Integer.parseUnsignedInt(v.startsWith("0x") ? v.substring(2) : v, 16);
        } catch (Exception e) {
            return fallback;
        }
    }
}
