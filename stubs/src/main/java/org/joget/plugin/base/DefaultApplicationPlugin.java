// Stands in for the Joget platform: a process tool / scheduled tool plugin.
package org.joget.plugin.base;

import java.util.Map;

public abstract class DefaultApplicationPlugin extends ExtDefaultPlugin {

    /** Called by the host with "workflowAssignment" -> WorkflowAssignment plus the plugin properties. */
    public abstract Object execute(Map properties);
}
