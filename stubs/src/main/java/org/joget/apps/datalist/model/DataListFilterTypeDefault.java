// Stands in for the Joget platform: a datalist filter type plugin.
package org.joget.apps.datalist.model;

import org.joget.plugin.base.ExtDefaultPlugin;

public abstract class DataListFilterTypeDefault extends ExtDefaultPlugin {

    /** The filter's HTML; its input is named dataList.getDataListEncodedParamName("fn_" + name). */
    public abstract String getTemplate(DataList dataList, String name, String label);

    public abstract DataListFilterQueryObject getQueryObject(DataList dataList, String name);

    /** The submitted filter value, or null when not submitted. */
    protected String getValue(DataList dataList, String name) {
        return getValue(dataList, name, null);
    }

    /** The submitted filter value, or defaultValue when not submitted (or there is no datalist). */
    protected String getValue(DataList dataList, String name, String defaultValue) {
        if (dataList == null) {
            return defaultValue;
        }
        String value = dataList.getRequestParameters().get(dataList.getDataListEncodedParamName("fn_" + name));
        return value != null ? value : defaultValue;
    }
}
