// Stands in for the Joget platform: form element lookups and submitted values.
package org.joget.apps.form.service;

import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;

public final class FormUtil {

    private FormUtil() {
    }

    /** The top-most Form among the element and its parents, or null when there is none. */
    public static Form findRootForm(Element element) {
        Form root = null;
        for (Element e = element; e != null; e = e.getParent()) {
            if (e instanceof Form) {
                root = (Form) e;
            }
        }
        return root;
    }

    /** The first descendant of rootElement (depth first) whose "id" property is id, or null. */
    public static Element findElement(String id, Element rootElement, FormData formData) {
        if (id == null || rootElement == null) {
            return null;
        }
        for (Element child : rootElement.getChildren()) {
            if (id.equals(child.getPropertyString("id"))) {
                return child;
            }
            Element found = findElement(id, child, formData);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The request parameter name of the element: its "id" property. */
    public static String getElementParameterName(Element element) {
        return element != null ? element.getPropertyString("id") : "";
    }

    /** The element's first submitted value; "" when there is no element or no submitted value. */
    public static String getElementPropertyValue(Element element, FormData formData) {
        if (element == null || formData == null) {
            return "";
        }
        String value = formData.getRequestParameter(getElementParameterName(element));
        return value != null ? value : "";
    }
}
