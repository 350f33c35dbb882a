// Stands in for the Joget platform: a form submission (request parameters) and its validation errors.
package org.joget.apps.form.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormData {

    private final Map<String, String[]> requestParams = new HashMap<>();
    private final Map<String, String> formErrors = new LinkedHashMap<>();

    /** The first submitted value of that parameter, or null. */
    public String getRequestParameter(String name) {
        String[] values = requestParams.get(name);
        return values != null && values.length > 0 ? values[0] : null;
    }

    public void addRequestParameterValues(String name, String[] values) {
        requestParams.put(name, values);
    }

    /** Records the error message for that field id (a later one replaces an earlier one). */
    public void addFormError(String id, String error) {
        formErrors.put(id, error);
    }

    public Map<String, String> getFormErrors() {
        return formErrors;
    }
}
