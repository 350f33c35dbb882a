// Stands in for the Joget platform: app services (bean "appService").
package org.joget.apps.app.service;

public class AppService {

    /** No sub-processes here, so every process is its own origin. */
    public String getOriginProcessId(String processId) {
        return processId;
    }
}
