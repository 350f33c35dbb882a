/*
 * Shows a numeric session number without a trailing decimal part, for cells whose value prints
 * like 3.0.
 */
package id.co.valroza.dobbs.plugin;

import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListColumn;
import org.joget.apps.datalist.model.DataListColumnFormatDefault;

public class SessionNumberFormat extends DataListColumnFormatDefault {

    public static String pluginName = "DOBBS - Session Number Format";
    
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
        return  pluginName;
    }

    @Override
    public String format(DataList dl, DataListColumn dlc, Object row, Object value) {
        String result = null;
        if (value != null) {
            String sessionNumber = value.toString();
            // Every occurrence of .0 is removed from the text, so 3.0 becomes 3 and a value
            // without .0 passes through unchanged.
            result = sessionNumber.replace(".0", "");
        }
        return result;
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
        return null;
    }    
}
