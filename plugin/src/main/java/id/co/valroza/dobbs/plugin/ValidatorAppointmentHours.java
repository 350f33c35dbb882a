/*
 * Reads the doctor, day, start and end time and appointment type from the root form. It then
 * counts the stored operating-hour rows of the opposite type that overlap the slot. A Visit slot
 * is checked against the TM hours table, and a TM slot against the visit hours table. Both lookups
 * run a COUNT query through the "setupDataSource" bean and return the count as a string. The slot
 * passes only when that count parses to zero; otherwise an error is added to the validated
 * element.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;
import org.joget.commons.util.LogUtil;

/**
 * Rejects a slot whose time range overlaps the same doctor's operating hours of the other
 * appointment type on the same day.
 */
public class ValidatorAppointmentHours extends FormValidator {

    /**
     * The same text is returned by getName, getDescription and getLabel.
     */
    public static String pluginName = "DOBBS - Validator Appointment Hours";

    @Override
    public boolean validate(Element element, FormData formData, String[] values) {
        String idForm = FormUtil.getElementParameterName(element);        
        // This may be empty. The default message is chosen after validation, based on the
        // appointment type.
        String notification = getPropertyString("notification");
       
        Form form = FormUtil.findRootForm(element); 
        
        // Each value is found by a fixed element ID, so the form must use exactly these IDs:
        // start_time, end_time, id_doctor, day and appointment_type.
        Element elmntStartTime = FormUtil.findElement("start_time", form, formData);        
        String startTime = FormUtil.getElementPropertyValue(elmntStartTime, formData);
        
        Element elmntEndTime = FormUtil.findElement("end_time", form, formData);        
        String endTime = FormUtil.getElementPropertyValue(elmntEndTime, formData);
        
        Element elmntIDDoctor = FormUtil.findElement("id_doctor", form, formData);
        String idDoctor = FormUtil.getElementPropertyValue(elmntIDDoctor, formData);

        Element elmntDay = FormUtil.findElement("day", form, formData);
        String day = FormUtil.getElementPropertyValue(elmntDay, formData);
      
        Element elmntAppointmentType = FormUtil.findElement("appointment_type", form, formData);
        String appointmentType = FormUtil.getElementPropertyValue(elmntAppointmentType, formData);
       
        LogUtil.info(this.getClass().getName()," Element  :"+startTime + ", "+endTime + ", "+ day + ", "+appointmentType);
        // Starting at false means any appointment type other than Visit or TM, including an empty
        // one, is rejected.
        boolean returnData = false;
        
        try {
            // The match ignores case, so "visit" and "VISIT" take this branch. For example, a
            // Visit slot from 10:00 to 11:00 against a stored TM row from 10:30 to 12:00, for the
            // same doctor and day, counts 1 and is rejected.
            if ("Visit".equalsIgnoreCase(appointmentType)) {
                // If the lookup hit an SQL error it returns "", and parseInt then throws
                // NumberFormatException, which is caught below.
                int check = Integer.parseInt(getAvailableTMHour(startTime, endTime, day, idDoctor));
                if(check>=1){
                    returnData = false;
                }else{
                    returnData = true;
                }
            }else if ("TM".equalsIgnoreCase(appointmentType)) {
                // This mirrors the Visit branch, with a TM slot checked against the doctor's visit
                // hours.
                int check = Integer.parseInt(getAvailableVisitHour(startTime, endTime, day, idDoctor));
                 if(check>=1){
                    returnData = false;
                }else{
                    returnData = true;
                }
            }
        } catch (NumberFormatException ex) {
            // A failed lookup returned "", so the slot is rejected below.
            returnData = false;
        }
       
        
       if(returnData){
            return true;
        }else{ 
            
            // Overlap defaults apply only for Visit or TM. For any other type an unset property
            // gives "Missing required value".
            if((notification == null || notification.isEmpty()) && "Visit".equalsIgnoreCase(appointmentType)){
                notification ="The time you selected will overlap with telemedicine operational hour. ";
            }else if((notification == null || notification.isEmpty()) && "TM".equalsIgnoreCase(appointmentType)){
                notification ="The time you selected will overlap with visit operational hour. ";
            }else if(notification == null || notification.isEmpty()){
                notification ="Missing required value";
            }
            
            // The error is attached to the element this validator is bound to, not to the time
            // fields.
            formData.addFormError(idForm, notification);
            return  false;
        }
        
       
    }

    /**
     * Returns the number of visit-hour rows that overlap the slot for this doctor and day, as a
     * string. It returns "" if getting the connection, preparing the statement or running the
     * query throws SQLException.
     */
    private String getAvailableVisitHour(String startTime, String endTime, String day, String idDoctor) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The overlap test is inclusive at both ends. For example, with stored hours 09:00–12:00, a
        // slot 08:00–09:00 counts 1 because its end equals the stored start.
        String query = "SELECT COUNT(id) AS data FROM  app_fd_vip_visit_hours   WHERE (( ? <= c_end_time ) AND ( ? >= c_start_time ))  AND c_day = ? AND c_id_doctor = ? ";
 
        // Try-with-resources closes the result set, statement and connection in turn, even when a
        // query fails.
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                // Parameters 1 and 2 are the slot's start and end times, bound as strings. They
                // are compared against the stored end and start times respectively.
                ps.setString(1, startTime);
                ps.setString(2, endTime);
                ps.setString(3, day);
                ps.setString(4, idDoctor);                
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT without GROUP BY yields exactly one row, so this loop assigns once.
                    while (rs.next()) {
                        result = rs.getString("data");

                    }

                } catch (SQLException sqlException) {
                    LogUtil.error(this.getClass().getName(), sqlException, "Error :" + sqlException.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(this.getClass().getName()," data visit  :"+result);
        return result;
    }
    
    /**
     * Same as getAvailableVisitHour, but it counts rows in the TM hours table. It also returns ""
     * on SQLException.
     */
    private String getAvailableTMHour(String startTime, String endTime, String day, String idDoctor) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT COUNT(id) AS data FROM  app_fd_vip_tm_hours   WHERE (( ? <= c_end_time ) AND ( ? >= c_start_time ))  AND c_day = ? AND c_id_doctor = ? ";
 
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, startTime);
                ps.setString(2, endTime);
                ps.setString(3, day);
                ps.setString(4, idDoctor);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result = rs.getString("data");
                    }
        
                } catch (SQLException sqlException) {
                    LogUtil.error(this.getClass().getName(), sqlException, "Error :" + sqlException.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(this.getClass().getName()," data tm  :"+result);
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
        // The configurable properties, including "notification", come from this bundled JSON
        // resource.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/AppointmentHours.json");
    }
}
