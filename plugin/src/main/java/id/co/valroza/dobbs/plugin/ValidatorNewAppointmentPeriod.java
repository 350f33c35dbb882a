/*
 * Checks, as a Joget form validator, that a new appointment date falls inside an active
 * subscription period the patient holds with the chosen doctor. validate reads the doctor,
 * appointment date and patient username from the root form, reformats the date, and asks
 * getStatusSubscriptionPeriod how many active subscription details cover it. A positive count
 * passes. Otherwise the form error shows the start and end dates read through
 * getSubscriptionPeriod. Both lookups open their own connection from the setupDataSource bean and
 * log SQL errors instead of throwing them.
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

public class ValidatorNewAppointmentPeriod extends FormValidator {

    /**
     * One shared text used as the name, description and label.
     */
    public static String pluginName = "DOBBS - Validator Patient New Appointment Period";

    @Override
    public boolean validate(Element elmnt, FormData fd, String[] strings) {

        // Every error this validator raises is attached to this parameter name.
        String idForm = FormUtil.getElementParameterName(elmnt);
        // The form gives day-month-year text. The queries compare year-month-day text, the pattern
        // also used to read the stored start and end dates.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatAwal = new SimpleDateFormat("dd-MM-yyyy");

        String startDate = "-", endDate = "-", strStartDate = null, strEndDate = null, strIDDoctor = null, strAppointmentDate = null, appointmentDate = null;
        int statusAvailable = 0;

        try {
            Form form = FormUtil.findRootForm(elmnt);
            Element elmntIDDoctor = FormUtil.findElement("id_doctor", form, fd);
            strIDDoctor = FormUtil.getElementPropertyValue(elmntIDDoctor, fd);
            Element elmntAppointmentDate = FormUtil.findElement("appointment_date", form, fd);
            strAppointmentDate = FormUtil.getElementPropertyValue(elmntAppointmentDate, fd);
            // Empty text throws ParseException, which is caught below. strAppointmentDate stays
            // empty, so the missing-value branch reports it.
            Date elmntDateParse = dateFormatAwal.parse(strAppointmentDate);
            appointmentDate = dateFormat.format(elmntDateParse);
            
            Element elmntPatientUsername = FormUtil.findElement("patient_username", form, fd);
            String strPatientUsername = FormUtil.getElementPropertyValue(elmntPatientUsername, fd);

            List<AppointmentSlot> subs = new ArrayList();
            // If the lookup returns empty text (no row, or a failed query), parseInt throws and
            // the catch runs. getSubscriptionPeriod is then never called, so the count stays 0 and
            // the error shows "null - null".
            statusAvailable = Integer.parseInt(getStatusSubscriptionPeriod(strPatientUsername, strIDDoctor, appointmentDate));
            subs = getSubscriptionPeriod(strPatientUsername, strIDDoctor);
            LogUtil.info(this.getClass().getName(), "Subs " + appointmentDate);
            // Only the last row's dates survive this loop. With no matching detail, the COUNT query
            // still returns one row (count 0, both dates NULL); that row is skipped, so both dates
            // stay null and print as "null" in the message.
            for (AppointmentSlot x : subs) {
                if (x.getStartDate() == null) {
                    continue;
                }
                startDate = x.getStartDate();
                endDate = x.getEndDate();
                // A stored value that does not match year-month-day throws ParseException, which
                // ends the loop and is caught below.
                Date elmntStartDateParse = dateFormat.parse(startDate);
                strStartDate = dateFormat.format(elmntStartDateParse);
                Date elmntEndDateParse = dateFormat.parse(endDate);
                strEndDate = dateFormat.format(elmntEndDateParse);
            }

        } catch (ParseException | NumberFormatException ex) {
            // Parse and number errors are only logged. The checks that follow still decide the
            // outcome.
            Logger.getLogger(ValidatorNewAppointment.class.getName()).log(Level.SEVERE, null, ex);
            LogUtil.info(this.getClass().getName(), "Masuk Catch");
        }

        // Presence is checked after the try block, so an empty date is reported as missing rather
        // than as out of period.
        if ((strAppointmentDate == null) || (strAppointmentDate.isEmpty())) {
            fd.addFormError(idForm, "Missing required value");
            return false;
        } else {
            // The count comes from the date lookup. It stays 0 if parsing failed before that call
            // or the lookup failed.
            if ((statusAvailable > 0)) {
                return true;
            } else {
                fd.addFormError(idForm, "The period you selected is outside from subscription period! (" + strStartDate + " - " + strEndDate + ")");
                return false;
            }

        }

    }

        /**
         * Reads the active subscription details for this patient and doctor into AppointmentSlot
         * objects. Failures are logged and give back whatever list was built so far, possibly
         * empty.
         */
        public List<AppointmentSlot> getSubscriptionPeriod(String idPatient, String idDoctor) {

        List<AppointmentSlot> subs = new ArrayList();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // COUNT with no GROUP BY makes this a single aggregate row. The count is stored as text in
        // countData, next to the start and end dates.
        String query = " SELECT COUNT(a.id) AS data, a.c_start_date, a.c_end_date "
                + " FROM app_fd_vip_subscription_det a "
                + " JOIN app_fd_vip_subscription b ON a.c_parent_id = b.id "
                + " WHERE a.c_active = '1' "
                + " AND b.c_id_patient = ? "
                + " AND b.c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, idPatient);
            ps.setString(2, idDoctor);
            try (ResultSet rs = ps.executeQuery();) {

                // Each row becomes one slot. Nulls from the database are stored as null, which
                // validate skips.
                while (rs.next()) {
                    AppointmentSlot a = new AppointmentSlot();
                    a.setStartDate(rs.getString("c_start_date"));
                    a.setEndDate(rs.getString("c_end_date"));
                    a.setCountData(rs.getString("data"));
                    subs.add(a);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return subs;
    }
    
    /**
     * Returns, as text, how many active details for this patient and doctor span the given date.
     * The text is empty if no row was read or either SQL step failed.
     */
    private String getStatusSubscriptionPeriod(String idPatient, String idDoctor, String date) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(a.id) AS data FROM app_fd_vip_subscription_det a "
                + " JOIN app_fd_vip_subscription b ON a.c_parent_id = b.id "
                + " WHERE a.c_active = '1' "
                + " AND b.c_id_patient = ? "
                + " AND b.c_id_doctor = ? "
                + " AND ? BETWEEN "
                + " a.c_start_date AND a.c_end_date ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, idPatient);
            ps.setString(2, idDoctor);
            ps.setString(3, date);
            try (ResultSet rs = ps.executeQuery();) {

                // COUNT returns one row, so this keeps that count, for example "0" or "2".
                while (rs.next()) {
                    result = rs.getString("data");
                }

            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(this.getClass().getName(), " subscription period  :" + result);
        return result;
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
        return null;
    }

    /**
     * mandatory is fixed to "true", so " * " is always built and trimmed to "*", marking the field
     * as required.
     */
    @Override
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
