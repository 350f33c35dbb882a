// Stands in for the Joget platform: the SQL condition (with ? values) a datalist filter adds.
package org.joget.apps.datalist.model;

public class DataListFilterQueryObject {

    private String query;
    private String[] values;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
