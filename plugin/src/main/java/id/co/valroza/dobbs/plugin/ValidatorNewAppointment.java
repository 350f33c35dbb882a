/*
 * Checks a new appointment request against the doctor's configured slots before the form is saved.
 * validate reads id_doctor, appointment_date, appointment_time and appointment_type from the root
 * form; the date is entered as dd-MM-yyyy and rewritten as yyyy-MM-dd. It first asks
 * CheckAppointmentAvailable how many slots cover that date and time. Only when that count is at
 * least one does it call CheckAppointmentTypeAvailable, which adds a match on the appointment
 * type. Errors are attached to the validated element for a missing date, for no covering slot, or
 * for a slot that does not offer the type.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class ValidatorNewAppointment extends FormValidator{
    
    /**
     * Returned as the name, description and label.
     */
    public static String pluginName = "DOBBS - Validator Patient New Appointment";
   

       @Override
    public boolean validate(Element elmnt, FormData fd, String[] values) {
        String idForm = FormUtil.getElementParameterName(elmnt);
        
        // dateFormatAwal parses the form value and dateFormat re-emits it in the year-first order
        // compared against c_date_from and c_date_to. SimpleDateFormat is lenient by default, so
        // an out-of-range day rolls over into the next month instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatAwal = new SimpleDateFormat("dd-MM-yyyy");
        
        String strIDDoctor = null;
        String strAppointmentDate = null;
        String appointmentDate = null;
        String strAppointmentTime = null;
        String strAppointmentType = null;
        // Stays 0 unless the first count parses, so any exception caught below sends validation to
        // the Date or Time branch.
        int statusAvailable = 0; 
        
        try {
            //get ID Doctor
            Form form = FormUtil.findRootForm(elmnt);
            Element elmntIDDoctor = FormUtil.findElement("id_doctor", form, fd);
            strIDDoctor = FormUtil.getElementPropertyValue(elmntIDDoctor, fd);

            //get Appointment Date
            Element elmntAppointmentDate = FormUtil.findElement("appointment_date", form, fd);
            strAppointmentDate = FormUtil.getElementPropertyValue(elmntAppointmentDate, fd);
            
            // An empty date fails here with a ParseException, which is caught; the empty check
            // after the try then reports Missing required value.
            Date elmntDateParse = dateFormatAwal.parse(strAppointmentDate);
            appointmentDate = dateFormat.format(elmntDateParse);

            //get Appointment Time
            Element elmntAppointmentTime = FormUtil.findElement("appointment_time", form, fd);
            strAppointmentTime = FormUtil.getElementPropertyValue(elmntAppointmentTime, fd);
            
            //get Appointment Type
            Element elmntAppointmentType = FormUtil.findElement("appointment_type", form, fd);
            strAppointmentType = FormUtil.getElementPropertyValue(elmntAppointmentType, fd);
            
            //get Patient ID
            Element elmntPatientUsername = FormUtil.findElement("patient_username", form, fd);
            FormUtil.getElementPropertyValue(elmntPatientUsername, fd);

            
            //Check Available
            statusAvailable = Integer.parseInt(CheckAppointmentAvailable(strAppointmentTime, appointmentDate, strIDDoctor));

        } catch (ParseException | NumberFormatException ex) {
            Logger.getLogger(ValidatorNewAppointment.class.getName()).log(Level.SEVERE, null, ex);
            
            LogUtil.info(getClass().getName(), "Masuk Catch");
        }
        
        if(strAppointmentDate == null || strAppointmentDate.isEmpty()){
            fd.addFormError(idForm, "Missing required value");
            return false;
            
        }else if (statusAvailable >= 1){ 
            
            // This call runs outside the try block. CheckAppointmentTypeAvailable starts from "0",
            // so a failed query yields the type error rather than an exception.
            int statusAppointmentType = Integer.parseInt(CheckAppointmentTypeAvailable(strAppointmentTime, appointmentDate, strIDDoctor, strAppointmentType));
            
            if (statusAppointmentType >= 1){
                return true;
                
            }else {
                fd.addFormError(idForm, "Appointment type is not available!");
                return false;
                
            }
            
        }else {
            
            fd.addFormError(idForm, "The Date or Time is not available!");
            return false;
        }
    }
    
    /**
     * Counts this doctor's slots whose time range and date range both contain the requested
     * values. All three values are bound as strings, so the comparisons follow the database's
     * rules for the column types.
     */
    public String CheckAppointmentAvailable(String time, String date, String idDoctor)
    {       
        String result = null;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " SELECT COUNT(id) AS data FROM app_fd_vip_appointment_slot "
                    + " WHERE  ? BETWEEN c_time_from AND c_time_to "
                    + " AND ? BETWEEN c_date_from AND c_date_to "
                    + " AND c_id_doctor = ? ";
        
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, time);
                ps.setString(2, date);
                ps.setString(3, idDoctor);  
                
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT always returns one row, so result is non-null unless the query throws.
                    while (rs.next()) {
                        result = rs.getString("data");
                        
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error : " + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {

            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), "Hasil Check 1 : " + result);
        
        return result;
    }
    
    /**
     * Same slot match plus c_appointment_type LIKE %type%, so a slot matches if its type text
     * contains the requested type anywhere; for example, TM matches a stored value of Visit,TM.
     */
    public String CheckAppointmentTypeAvailable(String time, String date, String idDoctor, String appointmentType)
    {
        // Defaults to "0", unlike the first check, so the parseInt in validate still gets a number
        // when the query fails.
        String result = "0";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " SELECT  COUNT(id) AS data " +
                        " FROM app_fd_vip_appointment_slot " +
                        " WHERE  ? BETWEEN c_time_from AND c_time_to " +
                        " AND ? BETWEEN c_date_from AND c_date_to " +
                        " AND c_id_doctor = ? " +
                        " AND c_appointment_type LIKE ? ";    
        
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                
                ps.setString(1, time);
                ps.setString(2, date);
                ps.setString(3, idDoctor);  
                ps.setString(4, "%" + appointmentType + "%");
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result = rs.getString("data");
                        
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error : " + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {

            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), "Hasil Check 2 : " + result);
        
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
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // No configurable properties, so the validator has no settings form.
        return null;
    }
    
    /*
     * Check if the element is mandatory and add the asterisk sign(*)
     */
    @Override
    public String getElementDecoration() {
        String decoration = "";

        // mandatory is fixed at "true", so this method always returns "*" once the surrounding
        // spaces are trimmed.
        String mandatory = "true";
        if ("true".equals(mandatory)) { // if mandatory is true
            decoration += " * ";
        }

        // remove trailing whitespaces and return
        if (decoration.trim().length() > 0) {
            decoration = decoration.trim();
        }

        return decoration;
    }
}
