// Stands in for the Joget platform: a hash variable plugin (#prefix.key#).
package org.joget.apps.app.model;

import org.joget.plugin.base.ExtDefaultPlugin;

public abstract class DefaultHashVariablePlugin extends ExtDefaultPlugin {

    public abstract String getPrefix();

    /** The value for the text after "prefix." in the hash variable. */
    public abstract String processHashVariable(String variableKey);
}
