// Stands in for the Joget platform: a datalist action plugin (a button run on the selected rows).
package org.joget.apps.datalist.model;

import org.joget.plugin.base.ExtDefaultPlugin;

public abstract class DataListActionDefault extends ExtDefaultPlugin {

    public abstract String getLinkLabel();

    public abstract String getHref();

    public abstract String getTarget();

    public abstract String getHrefParam();

    public abstract String getHrefColumn();

    public abstract String getConfirmation();

    public abstract DataListActionResult executeAction(DataList dataList, String[] rowKeys);
}
