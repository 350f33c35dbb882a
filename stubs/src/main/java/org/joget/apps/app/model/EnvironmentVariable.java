// Stands in for the Joget platform: one app environment variable (table app_env_variable).
package org.joget.apps.app.model;

public class EnvironmentVariable {

    private String appId;
    private String id;
    private String value;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
