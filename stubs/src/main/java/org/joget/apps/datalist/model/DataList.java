// Stands in for the Joget platform: a datalist with the request parameters the host gives it.
package org.joget.apps.datalist.model;

import java.util.HashMap;
import java.util.Map;

public class DataList {

    private String id;
    private Map<String, String> requestParameters = new HashMap<>();
    private DataListBinder binder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }

    /** Host side: the request parameters, keyed by their encoded names. */
    public void setRequestParameters(Map<String, String> requestParameters) {
        this.requestParameters = requestParameters != null ? requestParameters : new HashMap<>();
    }

    /** The request parameter name of paramName for this list: "d-" + id + "-" + paramName. */
    public String getDataListEncodedParamName(String paramName) {
        return "d-" + id + "-" + paramName;
    }

    public DataListBinder getBinder() {
        return binder;
    }

    public void setBinder(DataListBinder binder) {
        this.binder = binder;
    }
}
