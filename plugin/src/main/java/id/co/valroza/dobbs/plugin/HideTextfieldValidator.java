/*
 * Checks that the validated field holds a value only when another form field, named by the
 * "fieldParameter" property, is itself filled in. If that other field is empty, the check passes
 * whatever the validated field holds. When it fails, it attaches the "notification" property as
 * the field's error, or "Missing required value" if that property is unset or empty.
 */
package id.co.valroza.dobbs.plugin;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;

public class HideTextfieldValidator extends FormValidator {

    /**
     * The same text is returned by getName, getDescription and getLabel.
     */
    public static String pluginName = "DOBBS - Mandatory Hide Text Field Validator";

    @Override
    public boolean validate(Element element, FormData formData, String[] values) {
        String idForm = FormUtil.getElementParameterName(element);        
        String fieldParameter = getPropertyString("fieldParameter");
        String notification = getPropertyString("notification");
        if(notification == null ||  notification.isEmpty() ){
            notification= "Missing required value";
        }

        // The loop keeps the last non-empty entry. For example, {"a", "", "b"} gives "b". An empty
        // array or {"", null} leaves "", so the field counts as missing.
        String field = "";
        for (String val : values) {
            if (val != null && !val.isEmpty()) {
                field = val;
            }
        }

        Form form = FormUtil.findRootForm(element);        
        // The controlling field is looked up in the root form, so it can sit in a different
        // section from the validated element.
        Element paramElement = FormUtil.findElement(fieldParameter, form, formData);
        String param = FormUtil.getElementPropertyValue(paramElement, formData);
        // An empty or null controlling value makes the validated field optional.
        if (param == null || param.isEmpty() || param.equals("")) {
            return true;
        } else {
            if (field.isEmpty()) {
                // The error is keyed by the validated element's parameter name, so it is shown
                // against that field and not the controlling one.
                formData.addFormError(idForm, notification);
                return false;
            } else {
                return true;
            }            
        }
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/HideTextfieldValidator.json");
    }
    
    /**
     * Because mandatory is fixed to "true", this always returns "*": " * " is built and then
     * trimmed.
     */
    public String getElementDecoration() {
        String decoration = "";
        String mandatory = "true";
        if("true".equals(mandatory))
            decoration += " * ";
        if(decoration.trim().length()>0)
            decoration = decoration.trim();
        return decoration;
    }
}
