// Stands in for the Joget platform: the data source of a datalist (only its presence matters here).
package org.joget.apps.datalist.model;

public interface DataListBinder {
}
