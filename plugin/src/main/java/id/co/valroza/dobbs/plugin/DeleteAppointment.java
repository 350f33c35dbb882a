/*
 * Implements a Joget datalist action that deletes each selected appointment and then starts an
 * email workflow for it. For each row key, executeAction first reads the patient, email, doctor
 * and schedule details with getAppointment, which joins the appointment, patient and doctor form
 * tables. It then removes the row with deleteAppointment. Only after a successful delete does
 * StartProcess launch the sendEmail process with those details as variables. Both database methods
 * take their connection from the "setupDataSource" bean, and the action always ends by redirecting
 * to the configured url.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Appointment;
import id.co.valroza.dobbs.plugin.model.WorkflowVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListActionDefault;
import org.joget.apps.datalist.model.DataListActionResult;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowProcessResult;
import org.joget.workflow.model.service.WorkflowManager;
import org.springframework.context.ApplicationContext;

public class DeleteAppointment extends DataListActionDefault {

    /**
     * Shared value used as the plugin name, description and label, and as the link label when none
     * is configured.
     */
    public static String pluginName = "DOBBS - Delete Appointment";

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
    public String getLinkLabel() {
        // A null or empty "label" property falls back to pluginName, so the link never renders
        // blank.
        String label = getPropertyString("label");
        if (label == null || label.isEmpty()) {
            label = pluginName;
        }
        return label;
    }

    @Override
    public String getHref() {
        return getPropertyString("href");
    }

    @Override
    public String getTarget() {
        return getPropertyString("target");
    }

    @Override
    public String getHrefParam() {
        return getPropertyString("hrefParam");
    }

    @Override
    public String getHrefColumn() {
        return getPropertyString("hrefColumn");
    }

    @Override
    public String getConfirmation() {
        String confirm = getPropertyString("confirmation");
        // When no confirmation text is configured, this built-in prompt is shown before the action
        // runs.
        if (confirm == null || confirm.isEmpty()) {
            confirm = "Are you sure want to detele The Appointment ? ";
        }
        return confirm;
    }

    @Override
    public DataListActionResult executeAction(DataList dataList, String[] rowKeys) {

        // Read once before the loop and used as the redirect target after every row key has been
        // handled.
        String url = getPropertyString("url");
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        ApplicationContext appContext = AppUtil.getApplicationContext();

        for (String key : rowKeys) {
            List<Appointment> appointment = new ArrayList<>();
            // The details must be read before the delete, because once the appointment row is gone
            // the join can no longer find them.
            appointment = getAppointment(key);
            // The details could not be read: the row is kept and no email is sent for it.
            if (appointment == null) {
                continue;
            }
            WorkflowVariable wf = new WorkflowVariable();
            // If the query returned several rows, each pass overwrites wf, so the last row's
            // values are sent. If the list is empty because the id or a joined patient or doctor
            // was not found, wf keeps its unset fields, yet the delete below still runs.
            for (Appointment x : appointment) {
                wf.setPatientName(x.getPatientName());
                wf.setEmailAddress(x.getEmailAddress());
                wf.setIdDoctor(x.getIdDoctor());
                wf.setClinic(x.getClinic());
                wf.setAppointmentType(x.getAppointmentType());
                wf.setAppointmentDate(x.getAppointmentDate());
                wf.setAppointmentTime(x.getAppointmentTime());
            }
            // The workflow starts only when at least one row was deleted; a delete that matched
            // nothing or threw an SQL error is skipped silently here.
            if (deleteAppointment(key)) {
                StartProcess(wm, appContext, wf);
                LogUtil.info(getClass().getName(), "Delete Appointment Sukses, Email Dikirim");
            }
        }

        // The redirect is returned whatever the per-row outcome, so the user sees no indication of
        // which keys failed.
        DataListActionResult result = new DataListActionResult();
        result.setType(DataListActionResult.TYPE_REDIRECT);
        result.setUrl(url);
        return result;
    }

    public List<Appointment> getAppointment(String appointmentId) {
        List<Appointment> appointments = new ArrayList<>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Inner joins mean an appointment whose patient username or doctor id has no registration
        // row yields an empty list rather than null.
        String query = "SELECT a.c_patient_name AS patient_name, "
                + " b.c_email_address AS email, "
                + " c.c_name AS doctor, "
                + " a.c_clinic_hospital AS clinic, "
                + " a.c_appointment_type AS appointment_type, "
                + " a.c_appointment_date AS appointment_date, "
                + " a.c_appointment_time AS appointment_time "
                + " FROM app_fd_vip_appointment a  "
                + " JOIN app_fd_vip_patient_reg b ON a.c_patient_username = b.c_username"
                + " JOIN app_fd_vip_doctor_reg c ON a.c_id_doctor = c.c_username"
                + " WHERE a.id = ?"; // Menggunakan placeholder untuk menghindari SQL Injection

        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query);) {
            // Binding the id as a parameter keeps the key value out of the SQL text.
            ps.setString(1, appointmentId); // Menyisipkan nilai appointmentId

            try (ResultSet rs = ps.executeQuery()) {
                // One Appointment is built per result row; normally the id matches a single
                // appointment.
                while (rs.next()) {
                    Appointment appointment = new Appointment();

                    appointment.setPatientName(rs.getString("patient_name"));
                    appointment.setEmailAddress(rs.getString("email"));
                    appointment.setIdDoctor(rs.getString("doctor"));
                    appointment.setClinic(rs.getString("clinic"));
                    appointment.setAppointmentType(rs.getString("appointment_type"));
                    appointment.setAppointmentDate(rs.getString("appointment_date"));
                    appointment.setAppointmentTime(rs.getString("appointment_time"));

                    appointments.add(appointment);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
                appointments = null;
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
            appointments = null;
        }
        // On an SQL error the error is logged and null is returned.
        return appointments;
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
        // The property form comes from a JSON resource packaged with this plugin class.
        return AppUtil.readPluginResource(getClassName(), "/properties/DeleteAppointment.json", null, true, null);
    }

    public boolean deleteAppointment(String appointmentId) {
        boolean result = false;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // Only the appointment row is removed; the patient and doctor registration rows it joined
        // on stay untouched.
        String query = " DELETE FROM app_fd_vip_appointment WHERE id =  ? ";

        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, appointmentId);
            int rowsDeleted = ps.executeUpdate();

            // Zero deleted rows, for example an id already removed by an earlier click, leaves
            // result false.
            if (rowsDeleted > 0) {
                result = true;
            }
        } catch (SQLException sqlEx) {
            LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
        }
        return result;
    }

    private String StartProcess(WorkflowManager wm, ApplicationContext appContext, WorkflowVariable wf) {
        appContext = AppUtil.getApplicationContext();
        wm = (WorkflowManager) appContext.getBean("workflowManager");

        // These keys are the workflow variable names the sendEmail process receives; null values
        // pass through when the details were not found.
        Map<String, String> variables = new HashMap<>();
        variables.put("patient_name", wf.getPatientName());
        variables.put("email", wf.getEmailAddress());
        variables.put("doctor", wf.getIdDoctor());
        variables.put("clinic_hospital", wf.getClinic());
        variables.put("appointment_type", wf.getAppointmentType());
        variables.put("appointment_date", wf.getAppointmentDate());
        variables.put("appointment_time", wf.getAppointmentTime());

        // The process definition id follows the "package#version#process" form, and "latest"
        // selects the newest deployed version of the package.
        WorkflowProcessResult wpr = wm.processStart("dobbsvip#latest#sendEmail", variables);
        if (wpr != null) {
            // Returns the new process instance id, or null when the start produced no result or no
            // id.
            String processId = wpr.getProcess().getInstanceId();
            if (processId != null) {
                return processId;
            }
        }
        return null;
    }
}
