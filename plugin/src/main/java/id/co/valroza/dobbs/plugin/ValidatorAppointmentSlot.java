/*
 * Rejects an appointment-slot form when the chosen doctor already has a slot whose date range and
 * time range both overlap the requested ones in app_fd_vip_appointment_slot. validate reads
 * date_from and date_to (dd-MM-yyyy) and turns them into yyyy-MM-dd, then reads time_from, time_to
 * and id_doctor. The validasi_type property then picks the Submit or Edit count query. A count of
 * one or more makes getAppointmentSlot fetch a clashing slot, whose dates, times and type are
 * added to the error text put on the form data. Each query opens its own connection from the
 * setupDataSource bean and logs SQL failures instead of throwing them.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.AppointmentSlot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;
import org.joget.commons.util.LogUtil;

/**
 * Joget form validator plugin: getName, getDescription and getLabel all return pluginName.
 * validate reads the notification and validasi_type properties, which are set through the form
 * that getPropertyOptions loads.
 */
public class ValidatorAppointmentSlot extends FormValidator {

    /**
     * Public, static and not final, so a change to it also changes the name, label and description
     * of every instance.
     */
    public static String pluginName = "DOBBS - Validator Appointment Slot";

    @Override
    public boolean validate(Element elmnt, FormData fd, String[] strings) {
        // The error is registered under this parameter name, so it is shown against the element
        // being validated.
        String idForm = FormUtil.getElementParameterName(elmnt);
        String notification = getPropertyString("notification");
        String validasiType = getPropertyString("validasi_type");
        // Starts false, so a ParseException, or a failed count query (null count), below still
        // ends in a form error, carrying only the configured notification text.
        boolean result = false;
        try {
            // Three patterns are used: the form sends dd-MM-yyyy, the queries get yyyy-MM-dd, and
            // the message uses dd/MMM/yyyy. They are created on each call, so no formatter
            // instance is shared between requests.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateFormatAwal = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat dateFormatNew = new SimpleDateFormat("dd/MMM/yyyy");
            Form form = FormUtil.findRootForm(elmnt);

            Element elmntDateFrom = FormUtil.findElement("date_from", form, fd);
            String dateFrom = FormUtil.getElementPropertyValue(elmntDateFrom, fd);

            Element elmntDateTo = FormUtil.findElement("date_to", form, fd);
            String dateTo = FormUtil.getElementPropertyValue(elmntDateTo, fd);
            LogUtil.info(this.getClass().getName(), "field dari textfield: " + dateFrom +", "+ dateTo);
            
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
            // month instead of failing. An empty string throws ParseException, which ends in the
            // configured notification with no slot details.
            Date elmntDateFromParse = dateFormatAwal.parse(dateFrom);
            // The year-first, zero-padded form makes text order match calendar order. This matters
            // because the queries bind these values with setString and compare them with >= and
            // <=.
            String edateFromFormat = dateFormat.format(elmntDateFromParse);
            Date elmntDateToParse = dateFormatAwal.parse(dateTo);
            String edateToFormat = dateFormat.format(elmntDateToParse);

            LogUtil.info(this.getClass().getName(), "field dari parse : " + edateFromFormat +", "+ edateToFormat);
            
            // Times are passed to the queries unchanged, so they clash correctly only if their
            // text sorts the same way as the stored values.
            Element elmntTimeFrom = FormUtil.findElement("time_from", form, fd);
            String timeFrom = FormUtil.getElementPropertyValue(elmntTimeFrom, fd);

            Element elmntTimeTo = FormUtil.findElement("time_to", form, fd);
            String timeTo = FormUtil.getElementPropertyValue(elmntTimeTo, fd);

            Element elmntIDDoctor = FormUtil.findElement("id_doctor", form, fd);
            String idDoctor = FormUtil.getElementPropertyValue(elmntIDDoctor, fd);
            
            String notif = null;
            int validate =0;
            String idSlot = "";
            
            // Submit counts every overlapping slot of the doctor. Edit also reads the form's id
            // and leaves that row out, so a slot being edited does not clash with its own stored
            // copy. Any other validasi_type leaves validate at 0, and the form passes.
            if("Submit".equalsIgnoreCase(validasiType)){
                validate = Integer.parseInt(CheckAppointmentSlotSubmit(edateFromFormat, edateToFormat, timeFrom, timeTo, idDoctor));
            }else if ("Edit".equalsIgnoreCase(validasiType)){
                Element elmntID = FormUtil.findElement("id", form, fd);
                idSlot = FormUtil.getElementPropertyValue(elmntID, fd);
                validate = Integer.parseInt(CheckAppointmentSlotEdit(edateFromFormat, edateToFormat, timeFrom, timeTo, idDoctor, idSlot));
            }
            
            
            LogUtil.info(this.getClass().getName(), "field : " + edateFromFormat +", "+ edateToFormat +", "+ timeFrom +", "+ timeTo +", "+ idDoctor);

            // The count is never negative, so this branch means at least one clashing row exists.
            if (validate >= 1) {
                List<AppointmentSlot> appointment = new ArrayList<>();
                String time_from = null;
                String time_to = null;
                String date_from = null;
                String date_to = null;
                String type = null;

                // The argument order here is times first and then dates, unlike the Check methods,
                // which take dates first. Keep the two orders apart when changing either
                // signature.
                appointment = getAppointmentSlot(timeFrom, timeTo, edateFromFormat, edateToFormat, idDoctor, idSlot);
                // Each pass overwrites the previous values, so the message shows only the last row
                // returned. The query has no ORDER BY, so which row is last is up to the database.
                for (AppointmentSlot x : appointment) {
                    time_from = x.getTimeFrom();
                    time_to = x.getTimeTo();
                    date_from = x.getDateFrom();
                    date_to = x.getDateTo();
                    type = x.getAppointmentType();

                }
                // Stored dates must be in yyyy-MM-dd form. If they are not, ParseException is
                // caught, and the form gets only the configured notification.
                Date dateFromParse = dateFormat.parse(date_from);
                String dateFromFormat = dateFormatNew.format(dateFromParse);
                Date dateToParse = dateFormat.parse(date_to);
                String dateToFormat = dateFormatNew.format(dateToParse);

                // Only the code TM is spelled out. Any other type is shown as stored.
                if ("TM".equals(type)) {
                    type = "Telemedicine";
                }

                // For example, this gives (from - to,09:00 - 10:00 Appointment Type :
                // Telemedicine), with dates as dd/MMM/yyyy. The month abbreviation follows the JVM
                // default locale.
                notif = "(" + dateFromFormat + " - " + dateToFormat + "," + time_from + " - " + time_to +" Appointment Type : " + type + ")";

                // A configured notification gets notif appended directly, with no separator.
                // Without one, a fixed English sentence is used.
                if (notification == null || notification.isEmpty()) {
                    notification = "Appointment Slot is not available, Please Choose another date or time " + notif;
                } else {
                    notification = notification + notif;
                }

                result = false;

            } else {
                result = true;
            }
        } catch (ParseException | NumberFormatException ex) {
            Logger.getLogger(ValidatorAppointmentSlot.class.getName()).log(Level.SEVERE, null, ex);
            LogUtil.info(this.getClass().getName(), "masuk catch");
        }
        // Every failing path reaches this point, and the one error is added under idForm.
        if (!result) {
            fd.addFormError(idForm, notification);
            return false;
        }

        return true;
    }

    /**
     * Returns every slot of the doctor that clashes with the given range. A failed query is logged
     * and yields an empty list. Like the Edit count, this lookup leaves out the row whose id equals
     * idSlot ("" on Submit).
     */
    public List<AppointmentSlot> getAppointmentSlot(String timeFrom, String timeTo, String dateFrom, String dateTo, String idDoctor, String idSlot) {
        List<AppointmentSlot> appointmentSlot = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // A row matches when its time range and its date range both overlap the requested ones
        // (ends included), and it belongs to the same doctor.
        String query = "SELECT c_date_from, c_date_to, c_time_from, c_time_to, c_appointment_type  "
                + "FROM  app_fd_vip_appointment_slot   "
                + "WHERE  c_time_to >= ? AND c_time_from <= ? AND c_date_to >= ? AND c_date_from <= ? "
                + "AND c_id_doctor = ? AND id <> ?";    
        // try-with-resources closes the statement and returns the connection, even when the query
        // throws.
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            // The bound values pair each stored end with the opposite requested end. This is what
            // turns the WHERE clause into an overlap test and not a containment test.
            ps.setString(1, timeFrom);
            ps.setString(2, timeTo);
            ps.setString(3, dateFrom);
            ps.setString(4, dateTo);
            ps.setString(5, idDoctor);
            ps.setString(6, idSlot);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    AppointmentSlot a = new AppointmentSlot();
                    a.setTimeFrom(rs.getString("c_time_from"));
                    a.setTimeTo(rs.getString("c_time_to"));
                    a.setDateFrom(rs.getString("c_date_from"));
                    a.setDateTo(rs.getString("c_date_to"));
                    a.setAppointmentType(rs.getString("c_appointment_type"));
                    appointmentSlot.add(a);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }

        return appointmentSlot;
    }

    /**
     * Returns the clash count as text. It returns null when the connection, the statement or the
     * query fails, and validate then turns that null into a NumberFormatException.
     */
    public String CheckAppointmentSlotSubmit(String dateFrom, String dateTo, String timeFrom, String timeTo, String idDoctor) {
        String result = null;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT COUNT(id) AS data "
                + "FROM  app_fd_vip_appointment_slot   "
                + "WHERE  c_time_to >= ? AND c_time_from <= ? AND c_date_to >= ? AND c_date_from <= ? "
                + "AND c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            // Worked example: a stored slot 09:00-10:00 and a requested slot 10:00-11:00 give
            // c_time_to 10:00 >= 10:00 and c_time_from 09:00 <= 11:00. Both tests hold, so slots
            // that only touch at their ends count as a clash.
            ps.setString(1, timeFrom);
            ps.setString(2, timeTo);
            ps.setString(3, dateFrom);
            ps.setString(4, dateTo);
            ps.setString(5, idDoctor);
            try (ResultSet rs = ps.executeQuery();) {
                // COUNT returns exactly one row, so the loop reads the value once.
                while (rs.next()) {                    
                    result = rs.getString("data");
                }
                
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        // Only the SQL text with its placeholders is logged, not the bound values.
        LogUtil.info(this.getClass().getName(), "query : " + query);
        LogUtil.info(this.getClass().getName(), "Hasil Check Tanggal : " + result);
        return result;
    }
    
    /**
     * Same clash count as for Submit, but the row whose id equals idSlot is left out.
     */
    public String CheckAppointmentSlotEdit(String dateFrom, String dateTo, String timeFrom, String timeTo, String idDoctor, String idSlot) {
        String result = null;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT COUNT(id) AS data "
                + "FROM  app_fd_vip_appointment_slot   "
                + "WHERE  c_time_to >= ? AND c_time_from <= ? AND c_date_to >= ? AND c_date_from <= ? "
                + "AND c_id_doctor = ? AND id <> ?";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, timeFrom);
            ps.setString(2, timeTo);
            ps.setString(3, dateFrom);
            ps.setString(4, dateTo);
            ps.setString(5, idDoctor);
            // On Edit, idSlot is the id of the record being changed, which is why that row drops
            // out of the count.
            ps.setString(6, idSlot);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {                    
                    result = rs.getString("data");
                }
                
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        // A null here means the query failed, not that there were no clashes.
        LogUtil.info(this.getClass().getName(), "Hasil Check Edit : " + result);
        return result;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        // Fixed version string reported to the plugin manager.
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
        // Loads the property form definition bundled with the plugin, from the path relative to
        // the plugin's classes.
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/AppointmentSlot.json");
    }
    
    /**
     * mandatory is fixed to "true", so this always returns "*". The surrounding spaces of " * "
     * are removed by the trim.
     */
    public String getElementDecoration() {
        String decoration = "";
        String mandatory = "true";

        if ("true".equals(mandatory)) {
            decoration += " * ";
        }
        if (decoration.trim().length() > 0) {
            decoration = decoration.trim();
        }

        return decoration;
    }

}
