// Stands in for the Joget platform: the base of every plugin, holding its configured properties.
package org.joget.plugin.base;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtDefaultPlugin {

    private Map<String, Object> properties = new HashMap<>();

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    public abstract String getLabel();

    public abstract String getClassName();

    public abstract String getPropertyOptions();

    /** Keeps a copy of the given map; null means no properties. */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties != null ? new HashMap<>(properties) : new HashMap<>();
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The property as text, "" when unset. */
    public String getPropertyString(String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : "";
    }
}
