// Stands in for the Joget platform: a datalist column, handed to column formatters.
package org.joget.apps.datalist.model;

public class DataListColumn {
}
