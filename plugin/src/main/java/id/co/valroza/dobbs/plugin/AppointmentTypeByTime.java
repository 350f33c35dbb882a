/*
 * Resolves an appointmentType hash variable into the kind of appointment a doctor offers at a
 * given moment. processHashVariable takes a timestamp and a doctor id from the bracketed key and
 * derives the English weekday and the HH:mm time. It then runs two count queries through the
 * "setupDataSource" bean, one against visit-hours records and one against TM-hours records. The
 * two counts select "Visit", "TM", "Multiple" or an empty string. A key without brackets, or a
 * timestamp that fails to parse, leaves the result null.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.joget.apps.app.model.DefaultHashVariablePlugin;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

public class AppointmentTypeByTime extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "DOBBS - Appointment Type By Name";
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
        // Keys handled by this plugin start with "appointmentType".
        return "appointmentType";
    }

    /**
     * Expects a key such as "[yyyy-MM-dd HH:mm.D7]". Inside the brackets, text before the last dot
     * is the timestamp and text after it is the doctor id, so the timestamp itself must contain no
     * dot.
     */
    @Override
    public String processHashVariable(String variableKey) {
        String datetime = "";
        String idDoctor;
        String dataReturn = null;

        // The weekday is formatted in English, for example "Monday", whatever the server locale
        // is, and that name is what gets compared with the day column.
        SimpleDateFormat dateFormatLocale = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if (variableKey.contains("[") && variableKey.contains("]")) {

            try {
                String variable = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
                // Only the final dot splits the value. With no dot at all, lastIndexOf returns -1
                // and substring throws, and the catch below does not handle that exception.
                datetime = variable.substring(0, variable.lastIndexOf("."));
                idDoctor = variable.substring(variable.lastIndexOf(".") + 1);

                Date dateParse = dateFormat.parse(datetime);
                String day = dateFormatLocale.format(dateParse);
                String time = timeFormat.format(dateParse);

                // Both counts must parse as integers, and a count of 1 or more counts as a match.
                // A visit match plus a TM match gives "Multiple", a visit match alone gives
                // "Visit", a TM match alone gives "TM", and neither gives "".
                int checkTimeVisit = Integer.parseInt(getAvailableVisitHour(time, day, idDoctor));
                if (checkTimeVisit >= 1) {
                    int checkTimeTM = Integer.parseInt(getAvailableTMHour(time, day, idDoctor));
                    if (checkTimeTM >= 1) {
                        dataReturn = "Multiple";
                    } else {
                        dataReturn = "Visit";
                    }
                } else {
                    int checkTimeTM = Integer.parseInt(getAvailableTMHour(time, day, idDoctor));
                    if (checkTimeTM >= 1) {
                        dataReturn = "TM";
                    } else {
                        dataReturn = "";
                    }
                }

            } catch (ParseException ex) {
                // A parse failure is logged and dataReturn stays null, which is what the caller
                // receives.
                Logger.getLogger(AppointmentTypeByTime.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        LogUtil.info(getClass().getName(), " data retun hash appointmentType  :" + dataReturn);
        return dataReturn;
    }

    /**
     * Counts visit-hour rows for the doctor whose day equals the weekday name and whose start/end
     * range includes the HH:mm time. It returns the count as text, or "" when the connection or
     * the query fails.
     */
    private String getAvailableVisitHour(String time, String day, String idDoctor) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The time is bound as an "HH:mm" string. BETWEEN includes both ends, so a time equal to
        // the start or end time still matches.
        String query = "SELECT COUNT(id) AS data "
                + "FROM  app_fd_vip_visit_hours   "
                + "WHERE ? BETWEEN c_start_time AND c_end_time  "
                + "AND c_day = ?  "
                + "AND c_id_doctor = ?";
        try (Connection con = ds.getConnection()) {

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, time);
                ps.setString(2, day);
                ps.setString(3, idDoctor);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT returns a single row, so this loop only reads that one value.
                    while (rs.next()) {
                        result = rs.getString("data");
                    }
                } catch (SQLException queryEx) {
                    LogUtil.error(getClass().getName(), queryEx, "Error :" + queryEx.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " data visit  :" + result);
        return result;
    }

    /**
     * Same lookup as getAvailableVisitHour but against the TM-hours table, with the same "" result
     * on SQL failure.
     */
    private String getAvailableTMHour(String time, String day, String idDoctor) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "SELECT COUNT(id) AS data "
                + "FROM  app_fd_vip_tm_hours   "
                + "WHERE ? BETWEEN c_start_time AND c_end_time  "
                + "AND c_day = ?  "
                + "AND c_id_doctor = ?";
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, time);
                ps.setString(2, day);
                ps.setString(3, idDoctor);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result = rs.getString("data");
                    }
                } catch (SQLException queryEx) {
                    LogUtil.error(getClass().getName(), queryEx, "Error :" + queryEx.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " data tm  :" + result);
        return result;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "DOBBS - Appointment Type By Name";
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

}
