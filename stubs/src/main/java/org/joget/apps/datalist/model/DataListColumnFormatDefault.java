// Stands in for the Joget platform: a datalist column formatter plugin.
package org.joget.apps.datalist.model;

import org.joget.plugin.base.ExtDefaultPlugin;

public abstract class DataListColumnFormatDefault extends ExtDefaultPlugin {

    /** The cell text for value; row is the row (a Map of column name to value). */
    public abstract String format(DataList dataList, DataListColumn column, Object row, Object value);
}
