/*
 * Returns, as JSON, contact details and the subscription end date of one approved patient who
 * holds an active subscription with a given doctor. webService checks login and the username
 * parameter, then runs one parameterised query on the setup data source, binding patient username,
 * doctor id and the current user. The last bind makes rows appear only when the caller is that
 * patient or that doctor. Each result row becomes a JSON object keyed by its column label, all
 * gathered under "data".
 */
package id.co.valroza.dobbs.plugin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientInformation extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - Patient Information";

    /**
     * Does nothing as a process tool; this plugin's work is only in webService.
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

    @Override
    public String getPropertyOptions() {
        return "";
    }

    /**
     * When the user is anonymous or the username parameter is absent, nothing is written, so the
     * response body is empty. A JSONException is logged only, while an SQLException is logged and
     * rethrown wrapped in a ServletException.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        if (!workflowUserManager.isCurrentUserAnonymous()) {
            if (request.getParameterMap().containsKey("username")) {
                
                String username = request.getParameter("username");
                // id_doctor is not part of the presence check above; a missing value is bound as
                // whatever getParameter returns.
                String idDoctor = request.getParameter("id_doctor");
                DataSource dataSource = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

                StringBuilder query = new StringBuilder();
                // DISTINCT collapses duplicate rows that several active subscription details would
                // give; the end date comes formatted as day-month-year, e.g. 05-03-2025.
                query.append("SELECT DISTINCT ")
                        .append("a.c_full_name AS patient_name, ")
                        .append("a.c_id_no AS patient_id, ")
                        .append("a.c_mobile_phone_number AS patient_mobile, ")
                        .append("DATE_FORMAT(c.c_end_date,'%d-%m-%Y')AS end_date ")
                        .append("FROM app_fd_vip_patient_reg a ")
                        .append("JOIN app_fd_vip_subscription b ON a.c_username = b.c_id_patient ")
                        .append("JOIN app_fd_vip_subscription_det c ON b.id = c.c_parent_id ")
                        .append("WHERE a.c_username = ? AND a.c_status = 'Approved'")
                        .append("AND c.c_active= '1' AND b.c_id_doctor = ? ")
                        .append("AND ? IN (a.c_username, b.c_id_doctor) ");

                // Try-with-resources closes the statement and connection on every path, including
                // the rethrown SQLException.
                try (Connection con = dataSource.getConnection();
                        PreparedStatement ps = con.prepareStatement(query.toString())) {
                    ps.setString(1, username);
                    ps.setString(2, idDoctor);
                    ps.setString(3, workflowUserManager.getCurrentUsername());

                    try (ResultSet rs = ps.executeQuery()) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnCount = rsmd.getColumnCount();
                        JSONArray list = new JSONArray();
                        while (rs.next()) {
                            JSONObject valObject = new JSONObject();
                            for (int i = 1; i <= columnCount; i++) {
                                // Labels are the SELECT aliases, so the keys are patient_name,
                                // patient_id, patient_mobile and end_date; the same label is used
                                // to read the value, and every value is sent as a string.
                                valObject.put(rsmd.getColumnLabel(i), rs.getString(rsmd.getColumnLabel(i)));
                            }
                            list.put(valObject);
                        }
                        // With no matching row, "data" is an empty array and no status or message
                        // field is added.
                        mainObj.put("data", list);
                        mainObj.write(response.getWriter());
                    }
                } catch (JSONException ex) {
                    LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                } catch (SQLException sqlException) {
                    LogUtil.error(this.getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
                    throw new ServletException(sqlException);
                }
            }
        }
    }

}
