/*
 * Provides a Joget datalist filter that narrows attachment rows to those uploaded by or to one
 * selected user, plus a web service that supplies the list of users to choose from. getTemplate
 * renders the filter control from a FreeMarker template, and getQueryObject turns the submitted
 * value into a WHERE fragment. webService answers with JSON built by getCounterparts, which
 * queries subscription tables for the current user's doctors or patients. The "type" plugin
 * property is passed to the template, and the "type" request parameter selects which counterpart
 * list is returned.
 */
package id.co.valroza.dobbs.plugin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListFilterQueryObject;
import org.joget.apps.datalist.model.DataListFilterTypeDefault;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.PluginManager;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.util.WorkflowUtil;
import org.json.JSONObject;

/**
 * Acts as both a datalist filter type and a plugin web endpoint, so one class serves the filter
 * markup, the SQL condition and the option data.
 */
public class DoctorPatientAttachmentFilterType extends DataListFilterTypeDefault implements PluginWebSupport {

    @Override
    public String getName() {
        return "DOBBS VIP - Doctor/Patient Attachment Filter";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS VIP : Filter to be used in attachment datalist " ;
    }

    @Override
    public String getTemplate(DataList datalist, String name, String label) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        Map dataModel = new HashMap();

        // The "fn_" prefix is encoded through the datalist so the parameter name is tied to this
        // datalist.
        dataModel.put("name", datalist.getDataListEncodedParamName("fn_" + name));
        dataModel.put("label", label);
        // When the request carries no value, the configured "defaultValue" property is used
        // instead.
        dataModel.put("value", getValue(datalist, name, getPropertyString("defaultValue")));

        String type = getPropertyString("type");
        
        LogUtil.info(getClassName(), "type : "+type);
        dataModel.put("type", type);
        dataModel.put("contextPath", WorkflowUtil.getHttpServletRequest().getContextPath());

        String html = pluginManager.getPluginFreeMarkerTemplate(dataModel, getClassName(), "/templates/DoctorPatientAttachmentFilterType.ftl", null);

        return html;
    }

    @Override
    public DataListFilterQueryObject getQueryObject(DataList datalist, String name) {
        DataListFilterQueryObject queryObject = new DataListFilterQueryObject();
        String query = "";
        String[] values = null;
        
        String value = getValue(datalist, name);

        LogUtil.info(getClassName(), "Value : " + value);
        // Returning null adds no condition, so all rows stay visible.
        if (datalist == null || datalist.getBinder() == null) {
            queryObject = null;
        } else {
            
            // "-1" is treated like an empty value, meaning no user was chosen.
            if (value == null || value.isEmpty() || "-1".equals(value)) {
                queryObject = null;
            } else {
                // The same username is bound to both placeholders, so a value "drsmith" matches
                // rows uploaded by drsmith or uploaded to drsmith.
                values = new String[] {value, value};
                query += "c_uploaded_by = ? OR c_uploaded_to = ?";   

                queryObject.setQuery(query);
                queryObject.setValues(values);
            }
        }
        
        return queryObject;
    }

    @Override
    public String getLabel() {
        return "DOBBS VIP - Doctor/Patient Attachment Filter";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/DoctorPatientAttachmentFilterType.json", null, true, null);
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The writer is obtained before the try block, so a failure there is not logged here.
        PrintWriter out = response.getWriter();
        try {
            String type = request.getParameter("type");
            // Any value other than "doctor", including a missing parameter, returns the patient
            // list.
            if("doctor".equals(type)){
                out.print(getCounterparts("doctor")); 
            }else{
                out.print(getCounterparts("patient")); 
            }
            
        } catch (Exception ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
            // Errors are logged and then rethrown wrapped, so the caller sees a servlet failure
            // rather than a partial body.
            throw new ServletException(ex);
        }
    }

    /**
     * Builds a JSON string of the form {"dataLoader":[{"id":...,"name":...}]} from a single
     * parameterised query bound to the logged-in username.
     */
    private String getCounterparts(String type) throws SQLException {
        String currentUser = null;
        StringBuilder json = null;

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String query = "";

        try {
            currentUser = WorkflowUtil.getCurrentUsername();
            DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
            con = ds.getConnection();
            json = new StringBuilder("{\"dataLoader\":[");

            // The doctor branch lists doctors for whom the current user is the patient, needing an
            // active registration and an active subscription detail whose start and end dates
            // include today.
            if("doctor".equals(type)){
            
                query = "SELECT doctor_reg.c_username, doctor_reg.c_name  "
                     + "FROM app_fd_vip_doctor_reg doctor_reg  "
                     + "INNER JOIN app_fd_vip_subscription subs  "
                     + "ON (subs.c_id_doctor = doctor_reg.c_username)  "
                     + "INNER JOIN app_fd_vip_subscription_det det ON (subs.id = det.c_parent_id)  "
                     + "WHERE subs.c_id_patient = ? AND det.c_active = '1'  "
                     + "AND doctor_reg.c_active = '1'   AND CURDATE() BETWEEN det.c_start_date AND det.c_end_date  "
                     + "ORDER BY doctor_reg.c_name ASC ";

            }else{
                // The patient branch lists patients of the current user as doctor and also
                // requires the detail status to be 'Active'.
                query = "SELECT patient_reg.c_username, patient_reg.c_full_name AS c_name  "
                     + "FROM app_fd_vip_patient_reg patient_reg  "
                     + "INNER JOIN app_fd_vip_subscription subs  "
                     + "ON (subs.c_id_patient = patient_reg.c_username)  "
                     + "INNER JOIN app_fd_vip_subscription_det det ON (subs.id = det.c_parent_id)  "
                     + "WHERE subs.c_id_doctor = ?   "
                     + "AND patient_reg.c_active = '1' AND det.c_status = 'Active'  "
                     + "AND det.c_active = '1'  AND CURDATE() BETWEEN det.c_start_date AND det.c_end_date  "
                     + "ORDER BY patient_reg.c_full_name ASC";  
            }
            ps = con.prepareStatement(query);
            ps.setString(1, currentUser);
            
            rs = ps.executeQuery();

            while (rs.next()) {
                // Both fields go through JSONObject.quote so quotes or backslashes in names cannot
                // break the JSON, and every entry ends with a comma.
                json.append("{\"id\":" + JSONObject.quote(rs.getString("c_username")) + ",\"name\":" + JSONObject.quote(rs.getString("c_name")) + " },");
            }

            // The last comma is overwritten with the closing bracket; with two rows the text
            // becomes {"dataLoader":[{..},{..}]}, and with no rows the bracket is appended to give
            // {"dataLoader":[]}.
            if (json.toString().endsWith(",")) {
                json.setCharAt(json.length() - 1, ']');
            } else {
                json.append("]");
            }
            json.append("}");
        } catch (SQLException ex) {
            LogUtil.error(DoctorPatientAttachmentFilterType.class.getName(), ex, ex.getMessage());
            // After logging, the exception is rethrown so webService can report the failure.
            throw ex;
        } finally {
            // Result set, statement and connection are closed in reverse order of opening, each in
            // its own try so a failing close does not skip the rest.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                LogUtil.error(DoctorPatientAttachmentFilterType.class.getName(), ex, ex.getMessage());
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                LogUtil.error(DoctorPatientAttachmentFilterType.class.getName(), ex, ex.getMessage());
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException ex) {
                LogUtil.error(DoctorPatientAttachmentFilterType.class.getName(), ex, ex.getMessage());
            }
        }
        // This is reached only when the query succeeded, so json has been fully built here.
        return json.toString();
    }
}
