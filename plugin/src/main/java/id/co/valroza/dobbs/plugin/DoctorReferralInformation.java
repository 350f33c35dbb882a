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

/**
 * Web service: the referral rows of one doctor, one JSON object per row keyed by column name. A
 * column that is NULL is left out of its object. Only the signed-in doctor gets his rows; another
 * doctor id gives an empty list.
 */
public class DoctorReferralInformation extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - Doctor Referral Information";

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

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        try {
            if (!workflowUserManager.isCurrentUserAnonymous()) {
                if (request.getParameterMap().containsKey("id_doctor")) {
                    String idDoctor = request.getParameter("id_doctor");
                    DataSource dataSource = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

                    String query = "SELECT a.c_refering_doctor_name, a.c_refering_doctor, a.c_id_doctor, a.c_patient_name, a.c_id_patient, a.c_clinic_hospital "
                            + "FROM app_fd_vip_patient_referral a "
                            + "WHERE a.c_id_doctor = ? AND a.c_id_doctor = ? ";

                    // On an SQLException the error is logged and nothing is written.
                    try (Connection con = dataSource.getConnection();
                            PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setString(1, idDoctor);
                        ps.setString(2, workflowUserManager.getCurrentUsername());

                        try (ResultSet rs = ps.executeQuery()) {
                            ResultSetMetaData rsmd = rs.getMetaData();
                            int columnCount = rsmd.getColumnCount();
                            JSONArray list = new JSONArray();
                            while (rs.next()) {
                                JSONObject valObject = new JSONObject();
                                for (int i = 1; i <= columnCount; i++) {
                                    valObject.put(rsmd.getColumnLabel(i), rs.getString(rsmd.getColumnLabel(i)));
                                }
                                list.put(valObject);
                            }
                            mainObj.put("data", list);
                            mainObj.write(response.getWriter());
                        }
                    } catch (SQLException sqlException) {
                        LogUtil.error(this.getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
                    }
                } else {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                    mainObj.write(response.getWriter());
                }
            } else {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
                mainObj.write(response.getWriter());
            }
        } catch (JSONException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

}
