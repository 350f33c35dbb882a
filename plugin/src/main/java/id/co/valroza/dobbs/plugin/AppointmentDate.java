/*
 * Answers a hash variable by reading one row of app_fd_vip_appointment and returning its
 * rescheduled date or time, falling back to the original value. processHashVariable splits the
 * bracketed text into an id and an option, then passes the id to getAptDate or getAptTime. Each of
 * these opens its own connection from the setupDataSource bean and runs one parameterised CASE
 * query. Nothing is kept between calls, so calls may come in any order.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.model.DefaultHashVariablePlugin;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

/**
 * Resolves a value from the appointment table by id: the new date or time when one is set,
 * otherwise the original.
 */
public class AppointmentDate extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "DOBBS - Appointment Date";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPrefix() {
        return "appointmentDate";
    }

    @Override
    public String processHashVariable(String variableKey) {
        String id = "";
        String opt;
        String dataReturn = null;
        // Only the first "[" and the first "]" are used, so later brackets are ignored. A "]"
        // placed before the "[" makes substring throw.
        if (variableKey.contains("[") && variableKey.contains("]")) {
            String variable = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
            // The id ends at the last ".", so an id may contain dots: "[A.17.time]" gives id
            // "A.17" and option "time". Bracket text with no "." makes lastIndexOf return -1, and
            // substring(0, -1) throws StringIndexOutOfBoundsException.
            id = variable.substring(0, variable.lastIndexOf("."));
            opt = variable.substring(variable.lastIndexOf(".") + 1);

            LogUtil.info(getClass().getName(), " data id  :" + id);
            LogUtil.info(getClass().getName(), " data option  :" + opt);

            // "date" must match exactly, while "time" matches in any case. Any other option, or
            // input without brackets, returns null.
            if ("date".equals(opt)) {
                dataReturn = getAptDate(id);
            } else if ("time".equalsIgnoreCase(opt)) {
                dataReturn = getAptTime(id);
            }

        }
        return dataReturn;
    }

    /**
     * Returns "" when no row matches or a SQLException is thrown. If several rows share the id,
     * the last one read wins.
     */
    private String getAptDate(String id) {
        String result = "";
        // The DataSource is fetched on every call. The try-with-resources blocks below close the
        // connection, statement and result set even when the query fails.
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // An empty string counts the same as NULL, so a blank rescheduled date falls back to
        // c_appointment_date.
        String query = "SELECT CASE WHEN c_new_appointment_date IS NULL THEN c_appointment_date "
                + " WHEN c_new_appointment_date = '' THEN c_appointment_date "
                + " ELSE c_new_appointment_date END AS apt_date "
                + " FROM app_fd_vip_appointment WHERE id = ? ";
        // The outer catch covers failures to connect or prepare, and the inner one covers failures
        // while executing or reading. Both only log and leave result as "".
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // When c_appointment_date is NULL and no new date is set, the CASE yields
                        // NULL and getString returns null, so the method can return null rather
                        // than "".
                        result = rs.getString("apt_date");
                    }
                } catch (SQLException queryEx) {
                    LogUtil.error(getClass().getName(), queryEx, "Error :" + queryEx.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " data date  :" + result);
        return result;
    }

    /**
     * Same rules as getAptDate, applied to the time columns.
     */
    private String getAptTime(String id) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "SELECT CASE WHEN c_new_appointment_time IS NULL THEN c_appointment_time "
                + " WHEN c_new_appointment_time = '' THEN c_appointment_time "
                + " ELSE c_new_appointment_time END AS apt_time "
                + " FROM app_fd_vip_appointment WHERE id = ? ";
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // As in getAptDate, a NULL c_appointment_time with no new time makes this
                        // method return null.
                        result = rs.getString("apt_time");
                    }
                } catch (SQLException queryEx) {
                    LogUtil.error(getClass().getName(), queryEx, "Error :" + queryEx.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " data time  :" + result);
        return result;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "DOBBS - Appointment Date";
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

}
