// Stands in for the Joget platform: a form field validator plugin.
package org.joget.apps.form.model;

import org.joget.plugin.base.ExtDefaultPlugin;

public abstract class FormValidator extends ExtDefaultPlugin {

    /** True when the values of element pass; on failure the validator adds a form error. */
    public abstract boolean validate(Element element, FormData formData, String[] values);

    /** The marker shown beside the field (e.g. "*"); none by default. */
    public String getElementDecoration() {
        return "";
    }
}
