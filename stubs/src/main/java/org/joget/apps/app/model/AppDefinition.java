// Stands in for the Joget platform: the app the plugins run in.
package org.joget.apps.app.model;

public class AppDefinition {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
