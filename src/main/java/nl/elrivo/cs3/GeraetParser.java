package nl.elrivo.cs3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.elrivo.cs3.domain.GeraetInfo;

/**
 * Reads the station's geraet file. A bare word such as "version" or "geraet" opens a record, and
 * the ".key=value" lines after it fill that record.
 */
public class GeraetParser {

    public GeraetInfo parse(URI uri) throws Exception {
        try (InputStream in = uri.toURL().openStream();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return parse(reader);
        }
    }

    /**
     * A file without a hex gfpuid or guiuid throws, so the caller can fall back to its own UID.
     */
    public GeraetInfo parse(BufferedReader reader) throws Exception {
        // Values are kept as "record.key", for example "geraet.gfpuid".
        Map<String, String> values = new HashMap<>();

        String line;
        String record = "";

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // The "[geraet]" title line names the file, not a record.
            if (line.isEmpty() || line.startsWith("[")) continue;

            if (!line.startsWith(".")) {
                record = line;
                continue;
            }

            int eq = line.indexOf('=');
            if (eq < 0) continue;
            values.put(record + "." + line.substring(1, eq).trim(), line.substring(eq + 1).trim());
        }

        return new GeraetInfo(
                Integer.parseInt(values.getOrDefault("version.major", "0")),
                Integer.parseInt(values.getOrDefault("version.minor", "0")),
                values.get("geraet.sernum"),
                Integer.parseUnsignedInt(values.get("geraet.gfpuid"), 16),
                Integer.parseUnsignedInt(values.get("geraet.guiuid"), 16),
                values.get("geraet.hardvers"),
                values.get("geraet.articleno"),
                values.get("geraet.produzent"),
                values.get("geraet.produkt")
        );
    }
}
