/*
 * Copies a pending new appointment date and time into the current appointment fields of an
 * app_fd_vip_appointment record, as a workflow tool step. execute resolves the origin process id,
 * which serves as the record id, and getAppointment reads the pending values. The query maps empty
 * values to the sentinel "no_update". For each value that is not the sentinel, execute calls the
 * matching update method, which writes that one column and clears its pending column. SQL errors
 * are logged rather than thrown, so a failed read or write leaves the step finished without
 * changes.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Appointment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;

public class CheckNewAppointmentSchedule extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {

        WorkflowAssignment workflowAssignment = (WorkflowAssignment) map.get("workflowAssignment");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // The origin process id, not the current one, is matched against the id column of
        // app_fd_vip_appointment.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

        List<Appointment> newSchedule = new ArrayList<>();

        newSchedule = getAppointment(processId);

        String newDate = "no_update";
        String newTime = "no_update";

        // With no matching row both values stay "no_update" and nothing is written; with several
        // rows the last one read wins.
        for (Appointment x : newSchedule) {
            newDate = x.getNewDate();
            newTime = x.getNewTime();
            LogUtil.info(getClassName(), "Date : " + newDate);
            LogUtil.info(getClassName(), "Time : " + newTime);
        }

        // Date and time are each updated only when a new value was set
        if (!"no_update".equals(newDate)) {
            UpdateDateAppointment(newDate, processId);
            LogUtil.info(getClassName(), "Appointment Date Di Update ");
        }

        if (!"no_update".equals(newTime)) {
            UpdateTimeAppointment(newTime, processId);
            LogUtil.info(getClassName(), "Appointment Time Di Update ");
        }

        return null;
    }

    public List<Appointment> getAppointment(String processId) {
        List<Appointment> newSchedule = new ArrayList<>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // NULL and '' both become 'no_update', so execute only needs one string comparison per
        // field, e.g. a NULL date and a time of '10:00' yield ("no_update", "10:00") and only the
        // time is updated.
        String query = "SELECT CASE " + "WHEN c_new_appointment_date IS NULL THEN 'no_update' "
                + " WHEN c_new_appointment_date = '' THEN 'no_update' "
                + " ELSE c_new_appointment_date END AS new_date, "
                + " CASE WHEN c_new_appointment_time IS NULL THEN 'no_update' "
                + " WHEN c_new_appointment_time = '' THEN 'no_update' "
                + " ELSE c_new_appointment_time END AS new_time " + " FROM app_fd_vip_appointment WHERE id = ?";

        // Both resources close even on failure; an SQLException here or in the inner block is
        // logged and an empty or partial list is returned.
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, processId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Appointment a = new Appointment();
                    a.setNewDate(rs.getString("new_date"));
                    a.setNewTime(rs.getString("new_time"));
                    newSchedule.add(a);
                }
            } catch (SQLException ex) {
                LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }

        return newSchedule;
    }

    public void UpdateDateAppointment(String appDate, String appointmentId) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Resetting c_new_appointment_date to '' makes the next read map it back to 'no_update',
        // so the same date is not applied twice.
        String query = " UPDATE app_fd_vip_appointment  SET c_appointment_date= ? ,  c_new_appointment_date = '' WHERE id = ? ";
        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query)) {

            ps.setString(1, appDate);
            ps.setString(2, appointmentId);
            ps.executeUpdate();

        } catch (Exception e) {
            // Any exception, including a missing bean or connection failure, is only logged, so
            // execute still logs the update as done.
            LogUtil.error(getClassName(), e, e.getMessage());
        }

    }

    public void UpdateTimeAppointment(String appTime, String appointmentId) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Works like the date update: the time is copied and its pending column cleared so a later
        // run skips it.
        String query = " UPDATE app_fd_vip_appointment  SET c_appointment_time = ? ,  c_new_appointment_time = '' WHERE id = ? ";

        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query)) {

            ps.setString(1, appTime);
            ps.setString(2, appointmentId);
            ps.executeUpdate();

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "DOBBS - Check New Appointment Schedule";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS -  Check New Appointment Schedule";
    }

    @Override
    public String getLabel() {
        return "DOBBS -  Check New Appointment Schedule";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returns null instead of property options, so this plugin offers no settings.
        return null;
    }
}
