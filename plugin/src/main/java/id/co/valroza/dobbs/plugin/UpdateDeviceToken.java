/*
 * Records a signed-in user's device token over HTTP. webService checks the session and the
 * device_token parameter, then hands the current username and the token to updateDeviceToken.
 * updateDeviceToken runs one UPDATE per registration table and reports whether any row changed.
 * The answer goes back as a JSON object holding a boolean status and, when the request is turned
 * away, a message. Beans are fetched from the application context on each call, so the class keeps
 * no state apart from the static plugin name.
 */
package id.co.valroza.dobbs.plugin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service: stores the signed-in user's device token, the one PushNotificationDao reads for
 * every push. Doctors and patients are kept in separate tables, so both are updated; a user is
 * normally found in only one of them.
 */
public class UpdateDeviceToken extends DefaultApplicationPlugin implements PluginWebSupport {

    /**
     * getName, getDescription and getLabel all return this value, so changing it renames the
     * plugin everywhere the platform shows it.
     */
    public static String pluginName = "DOBBS - Update Device Token";

    /**
     * Does nothing when run as a process tool; all the work of this class happens in webService.
     */
    @Override
    public Object execute(Map map) {
        return null;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Returns an empty string, so no property definitions are supplied.
     */
    @Override
    public String getPropertyOptions() {
        return "";
    }

    /**
     * Every request gets a JSON object written to the response. The parameter is checked with
     * containsKey, so a request carrying an empty device_token value still reaches the update.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        try {
            // Callers are checked before the parameter is read, because the username that selects
            // the rows comes only from the session and never from the request.
            if (!workflowUserManager.isCurrentUserAnonymous()) {
                if (request.getParameterMap().containsKey("device_token")) {
                    String deviceToken = request.getParameter("device_token");
                    String username = workflowUserManager.getCurrentUsername();
                    // A false status here also covers a username that has no row in either table.
                    mainObj.put("status", updateDeviceToken(username, deviceToken));
                } else {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                }
            } else {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
            }
            // Every branch reaches this write unless a put throws JSONException; in that case
            // nothing is written and the error is only logged.
            mainObj.write(response.getWriter());
        } catch (JSONException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

    /**
     * Returns true when a row of either table changed. An SQL error is logged and, when it comes
     * before any row changed, gives false.
     */
    public boolean updateDeviceToken(String username, String deviceToken) {
        // Holds the sum of rows changed by both statements. If the first statement throws, the
        // catch skips the second and the sum stays 0.
        int updated = 0;
        // The queries below reach the app_fd_ tables through this data source.
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String queryDoctor = "UPDATE app_fd_vip_doctor_reg SET c_device_token = ? WHERE c_username = ? ";
        String queryPatient = "UPDATE app_fd_vip_patient_reg SET c_device_token = ? WHERE c_username = ? ";

        // try-with-resources closes both statements and the connection, even when an update
        // throws.
        try (Connection con = ds.getConnection();
                PreparedStatement psDoctor = con.prepareStatement(queryDoctor);
                PreparedStatement psPatient = con.prepareStatement(queryPatient)) {
            psDoctor.setString(1, deviceToken);
            psDoctor.setString(2, username);
            // executeUpdate returns the count of matched rows. For a user with one doctor row and
            // no patient row, this adds 1 and the next step adds 0, so the method returns true.
            updated += psDoctor.executeUpdate();

            psPatient.setString(1, deviceToken);
            psPatient.setString(2, username);
            // For a username found in neither table, both counts are 0, so the method returns
            // false.
            updated += psPatient.executeUpdate();
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return updated > 0;
    }

}
