// Stands in for the Joget platform: what a datalist action asks the host to do next.
package org.joget.apps.datalist.model;

public class DataListActionResult {

    public static final String TYPE_REDIRECT = "REDIRECT";

    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
