/*
 * Reads a line-based text listing of accessory entries and turns each entry into an
 * ImportedAccessoryDefinition. The URI overload opens the stream as UTF-8 and passes a reader to
 * the reader overload. That overload walks the lines once and keeps the fields of the current
 * entry in local variables. A line reading exactly "artikel" closes the previous entry and starts
 * a new one, and dot-prefixed key=value lines inside an entry set single fields. Entries come out
 * in file order, and an entry whose id never parsed is dropped.
 */
package nl.elrivo.cs3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nl.elrivo.cs3.domain.ImportedAccessoryDefinition;
import nl.elrivo.cs3.domain.categorization.Protocol;

public class MagnetartikelParser {

    public List<ImportedAccessoryDefinition> parse(URI uri) throws Exception {
        // Try-with-resources closes both the stream and the reader, even when parsing throws.
        try (InputStream in = uri.toURL().openStream();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return parse(reader);
        }
    }

    public List<ImportedAccessoryDefinition> parse(BufferedReader reader) throws Exception {
        List<ImportedAccessoryDefinition> result = new ArrayList<>();

        String line;
        Integer id = null;
        String name = null;
        String type = null;
        Protocol protocol = Protocol.UNKNOWN;
        int stellung = 0;
        int schaltzeit = 0;
        String decoder = null;
        Integer sid = null;
        Integer mfxUid = null;
        boolean inArtikel = false;

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;

            // A new "artikel" line flushes the entry collected so far, but only when it got an id;
            // every field is then reset so values never carry over from one entry to the next.
            if ("artikel".equals(line)) {
                if (inArtikel && id != null) {
                    result.add(buildAccessory(id, name, type, protocol, stellung, schaltzeit, decoder, sid, mfxUid));
                }
                inArtikel = true;
                id = null;
                name = null;
                type = null;
                protocol = Protocol.UNKNOWN;
                stellung = 0;
                schaltzeit = 0;
                decoder = null;
                sid = null;
                mfxUid = null;
                continue;
            }

            // Lines before the first "artikel" marker, and lines without a leading dot, are
            // skipped.
            if (!inArtikel || !line.startsWith(".")) {
                continue;
            }

            int eq = line.indexOf('=');
            if (eq < 0) continue;
            // The key is the text between the dot and the first '=', so ".name=a=b" gives key
            // "name" and value "a=b".
            String key = line.substring(1, eq).trim();
            String value = line.substring(eq + 1).trim();

            // Unknown keys hit the empty default, and a repeated key overwrites the earlier value;
            // unparsable id, sid and mfxuid become null, while stellung and schaltzeit fall back
            // to 0.
            switch (key) {
                case "id" -> id = parseInt(value, null);
                case "name" -> name = emptyToNull(value);
                case "typ" -> type = emptyToNull(value);
                case "dectyp" -> protocol = parseProtocol(value);
                case "stellung" -> stellung = parseInt(value, 0);
                case "schaltzeit" -> schaltzeit = parseInt(value, 0);
                case "decoder" -> decoder = emptyToNull(value);
                case "sid" -> sid = parseInt(value, null);
                case "mfxuid" -> mfxUid = parseInt(value, null);
                default -> {
                }
            }
        }

        // The last entry has no following "artikel" line, so it is flushed here once input ends.
        if (inArtikel && id != null) {
            result.add(buildAccessory(id, name, type, protocol, stellung, schaltzeit, decoder, sid, mfxUid));
        }

        return result;
    }

    private ImportedAccessoryDefinition buildAccessory(
            Integer id,
            String name,
            String type,
            Protocol protocol,
            int stellung,
            int schaltzeit,
            String decoder,
            Integer sid,
            Integer mfxUid
    ) {
        return new ImportedAccessoryDefinition(
                id,
                name,
                type,
                protocol,
                stellung,
                schaltzeit,
                decoder,
                sid,
                mfxUid
        );
    }

    /**
     * Matching trims and lowercases first, so " MM2 " maps to MOTOROLA; anything not listed,
     * including an empty string, gives UNKNOWN.
     */
    private Protocol parseProtocol(String raw) {
        if (raw == null) return Protocol.UNKNOWN;

        String v = raw.trim().toLowerCase();

        return switch (v) {
            case "dcc" -> Protocol.DCC;
            case "mot", "motorola", "mm2" -> Protocol.MOTOROLA;
            case "mfx" -> Protocol.MFX;
            default -> Protocol.UNKNOWN;
        };
    }

    /**
     * Any parse failure returns the fallback, including a null value (its NullPointerException is
     * caught) and a number outside int range; "12a" yields the fallback, while " 12 " yields 12.
     */
    private Integer parseInt(String value, Integer fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Whitespace-only values become null, so an absent field and an empty field look the same
     * downstream.
     */
    private String emptyToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
