/*
 * Starts one reminder workflow for each approved appointment dated today. execute gets today's
 * appointments from getTodayAppointment and copies each one into a WorkflowVariable. It then
 * passes that to StartProcess, which starts a process with those values as workflow variables, and
 * logs the appointment details. Nothing records that a reminder has gone out, so every run starts
 * a new process for every matching appointment.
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
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowProcessResult;
import org.joget.workflow.model.service.WorkflowManager;
import org.springframework.context.ApplicationContext;

public class SchedulerAppointmentReminders extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {
        //GET ALL WORKFLOW MANAGER
        final PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        final WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        ApplicationContext appContext = AppUtil.getApplicationContext();

        //GET LIST TODAY APPOINTMENT   
        List<Appointment> todayAppointment = new ArrayList<>();
        // If the query fails the list comes back empty or partly filled, so the loop simply runs
        // for fewer appointments.
        todayAppointment = getTodayAppointment();
        for (Appointment x : todayAppointment) {
            WorkflowVariable wf = new WorkflowVariable();
            wf.setId(x.getId());
            wf.setIdPatient(x.getPatientUsername());
            wf.setIdDoctor(x.getIdDoctor());
            // The type is fixed for every appointment, and the appointment type goes into the
            // subscription-type slot that StartProcess sends as subscription_type.
            wf.setType("appointment_reminder");
            wf.setSubsType(x.getAppointmentType());
                                           
            // The returned process instance id is not used, and the log lines below are written
            // whether or not a process started.
            this.StartProcess(wm, appContext, wf);
            LogUtil.info(getClass().getName(), "==============:: Send Reminder Email Today Appointment  ::===============");
            LogUtil.info(getClass().getName(), "ID Patient        : " + x.getPatientUsername());
            LogUtil.info(getClass().getName(), "Appointment Type  : " + x.getAppointmentType());    
            LogUtil.info(getClass().getName(), "Appointment Date  : " + x.getAppointmentDate());   
            LogUtil.info(getClass().getName(), "Appointment Time  : " + x.getAppointmentTime());
            LogUtil.info(getClass().getName(), "ID Doctor         : " + x.getIdDoctor());
            LogUtil.info(getClass().getName(), "==============:: ===================== ::===============");
            
        }

        return null;
    }

    /**
     * Reads every approved appointment whose date equals the database server's current date,
     * taking each column as a string. An SQLException is logged and the rows read before it are
     * still returned.
     */
    public List<Appointment> getTodayAppointment() {
    List<Appointment> todayAppointment = new ArrayList<>();
    DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

    // CURDATE() is evaluated by the database, so "today" follows the database clock, not the
    // JVM's.
    String query = "  SELECT id, c_patient_username,  c_patient_name, c_appointment_type,  c_appointment_date, c_appointment_time,  c_clinic_hospital, c_id_doctor " +
                   "  FROM app_fd_vip_appointment  " +
                   "  WHERE c_status_appointment = 'Approved' "+
                   "  AND c_appointment_date = CURDATE() ";

    // try-with-resources closes the result set, statement and connection in reverse order, even
    // when reading fails.
    try (Connection con = ds.getConnection(); 
         PreparedStatement ps = con.prepareStatement(query);
         ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
            Appointment appointment = new Appointment();
            appointment.setId(rs.getString("id"));
            appointment.setPatientUsername(rs.getString("c_patient_username"));
            appointment.setPatientName(rs.getString("c_patient_name"));
            appointment.setAppointmentType(rs.getString("c_appointment_type"));
            appointment.setAppointmentTime(rs.getString("c_appointment_time"));
            appointment.setAppointmentDate(rs.getString("c_appointment_date"));
            appointment.setIdDoctor(rs.getString("c_id_doctor"));
            appointment.setClinicHospital(rs.getString("c_clinic_hospital"));
            todayAppointment.add(appointment);
        }
    } catch (SQLException ex) {
        LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
    }
    return todayAppointment;
}

    @Override
    public String getName() {
        return "DOBBS - Today(s) Appointment Reminders";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Today(s) Appointment Reminders";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Today(s) Appointment Reminders";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null means the plugin has no configurable properties.
        return null;
    }

    /**
     * Builds a map of workflow variables from wf and starts the sendEmailScheduler process of app
     * dobbsvip at its latest version. It returns the new instance id, or null when no result comes
     * back.
     */
    private String StartProcess(WorkflowManager wm, ApplicationContext appContext, WorkflowVariable wf) {

        // The wm and appContext arguments are replaced here by a fresh lookup from the application
        // context.
        appContext = AppUtil.getApplicationContext();
        wm = (WorkflowManager) appContext.getBean("workflowManager");

        Map<String, String> variables = new HashMap<>();
        variables.put("type", wf.getType());
        variables.put("id", wf.getId());
        variables.put("id_patient", wf.getIdPatient());
        variables.put("id_doctor", wf.getIdDoctor());
        variables.put("subscription_type", wf.getSubsType());
        WorkflowProcessResult wpr = wm.processStart("dobbsvip#latest#sendEmailScheduler", variables);

        if (wpr != null) {
            String processId = wpr.getProcess().getInstanceId();
            if (processId != null) {
                return processId;
            }
        }

        return null;
    }

}
