package nl.elrivo.cs3.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings from config.properties on the classpath. A JVM system property of the same key wins,
 * so a run can point a setting elsewhere with -Dkey=value.
 */
public final class Config {

    private static final Properties PROPERTIES = load();

    private Config() {
    }

    /**
     * Returns null for a key that is not set.
     */
    public static String get(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    /**
     * A key that is not set or not a number throws NumberFormatException.
     */
    public static int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    private static Properties load() {
        Properties properties = new Properties();

        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return properties;
    }
}
