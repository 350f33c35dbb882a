// Stands in for the Joget platform: datalist helpers (bean "dataListService").
package org.joget.apps.datalist.service;

import java.util.Map;

public class DataListService {

    /** The row's value for that column when the row is a Map, else null. */
    public static Object evaluateColumnValueFromRow(Object row, String columnName) {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(columnName);
        }
        return null;
    }
}
