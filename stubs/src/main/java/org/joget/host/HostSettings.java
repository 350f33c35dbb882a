// Stands in for the Joget platform: the host's settings (host.properties, overridable by System properties).
package org.joget.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class HostSettings {

    private static final Properties FILE = load();

    private HostSettings() {
    }

    /** The System property of that name when set, otherwise the value from host.properties (null when neither). */
    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : FILE.getProperty(key);
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getResourceAsStream("/host.properties")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read host.properties", e);
        }
        return props;
    }
}
