/*
 * Rejects a form submission when the patient has already used up the Visit or TM appointments
 * allowed by the active subscription with the chosen doctor. validate reads appointment_type,
 * id_doctor and patient_username from the root form. For the chosen type it then calls two
 * helpers: one counts Completed appointments of that type dated inside the active subscription
 * detail's start-to-end range, the other fetches the per-month allowance of the subscribed master
 * plan. Each helper opens its own connection from the setupDataSource bean and returns its value
 * as a string, or "" when no row comes back or an SQL error is logged. validate parses both and
 * treats any parse failure as an exhausted quota. The error text comes from the notification_visit
 * and notification_tm properties, with built-in fallbacks.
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
 * Form validator whose outcome depends on database state at submit time; the values argument
 * passed to validate is never read.
 */
public class ValidatorAppointmentUsed extends FormValidator {
    
    /**
     * Shared by getName, getDescription and getLabel, so all three show the same text.
     */
    public static String pluginName = "DOBBS - Validator Use Of Appointment";
    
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
        return AppUtil.readPluginResource(getClassName(), "/properties/Appointment.json", null, true, null);
    }

    @Override
    public boolean validate(Element elmnt, FormData fd, String[] values) {
        // Errors are attached under the parameter name of the element this validator is bound to,
        // so the message appears beside that field.
        String idForm = FormUtil.getElementParameterName(elmnt);
        // Either property may be null or empty, in which case the fixed quota messages further
        // down are used instead.
        String notificationTm = getPropertyString("notification_tm");
        String notificationVisit = getPropertyString("notification_visit");
        
        String notification = "Missing required value";
        
        // Sibling fields are looked up from the root form rather than from the validated element,
        // so their position in the form does not matter.
        Form form = FormUtil.findRootForm(elmnt);
        Element elmntAppointmentType = FormUtil.findElement("appointment_type", form, fd);
        String appointmentType = FormUtil.getElementPropertyValue(elmntAppointmentType, fd);
        
        Element elmntIdDoctor = FormUtil.findElement("id_doctor", form, fd);
        String idDoctor = FormUtil.getElementPropertyValue(elmntIdDoctor, fd);
        
        Element elmntIdPatient = FormUtil.findElement("patient_username", form, fd);
        // The patient_username value serves as the patient id: it is matched against
        // c_patient_username of appointments and c_id_patient of subscriptions.
        String idPatient = FormUtil.getElementPropertyValue(elmntIdPatient, fd);
        
        // Any type other than Visit or TM (case-insensitive) leaves this false and notification
        // at "Missing required value", so such a value fails below with that text.
        boolean returnData = false;
        
        try {
            if("Visit".equalsIgnoreCase(appointmentType)){
            
                // Usage is fetched before the allowance; if the usage query fails, its "" throws
                // here and the allowance query is never run.
                int visit = Integer.parseInt(getVisitUsed(idPatient, idDoctor));
            
                int visitEntitlement = Integer.parseInt(getSessionsVisitEntitlement(idPatient, idDoctor));
            
                // Strict less-than leaves room for one more booking: with 3 completed visits and
                // an allowance of 4 the check passes, with 4 and 4 it fails.
                if (visit < visitEntitlement){
                    returnData = true;
                }else {
                    returnData = false;
                }
            
            }else if("TM".equalsIgnoreCase(appointmentType)){
           
                // Same flow as the Visit branch, against TM appointments and the c_tm_per_month
                // allowance.
                int tm = Integer.parseInt(getTMUsed(idPatient, idDoctor));
            
                int tmEntitlement = Integer.parseInt(getSessionsTMEntitlement(idPatient, idDoctor));
             
                if (tm < tmEntitlement){
                    returnData = true;
                }else {
                    returnData = false;
                }  
        
            }
        } catch (NumberFormatException ex) {
            // No active subscription detail, a NULL allowance or a failed query (logged by the
            // helper) gives no number, so the check fails and the quota message is shown.
            returnData = false;
        }
        
        // The message is picked from the type alone, whatever the quota result; it is only shown
        // when returnData ends up false.
        if("Visit".equalsIgnoreCase(appointmentType)){
            if (notificationVisit != null && !notificationVisit.isEmpty() ){
                notification = notificationVisit;
            }else {
                notification = "Your Appointment Visit Quota has been exceeded." ;
            }
            
        }else if ("TM".equalsIgnoreCase(appointmentType)){
            if (notificationTm != null  && !notificationTm.isEmpty()){
                notification = notificationTm;
            }else {
                notification = "Your Appointment TM Quota has been exceeded." ;
            }
        }
        
        // An empty type never entered either branch above, so returnData is already false here and
        // this check only decides which message is reported.
        if(appointmentType == null || appointmentType.isEmpty()){
            fd.addFormError(idForm, "Missing required value");
            return false;
        }else if (returnData){
            return true;
        }else {
            fd.addFormError(idForm, notification);
            return false;
        }
        
    }
    
    
    /**
     * Counts Completed TM appointments for this patient and doctor whose date lies between
     * c_start_date and c_end_date of the subscription detail flagged c_active = '1'. With no
     * active detail both bounds are NULL, BETWEEN matches nothing and the count is "0". The method
     * returns "" only when an SQL error has been logged.
     */
    private String getTMUsed(String idPatient, String idDoctor){
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query ="SELECT COUNT(a.id) AS jumlah " +
                        " FROM app_fd_vip_appointment a " +
                        " WHERE a.c_status_appointment = 'Completed' " +
                        " AND a.c_patient_username = ? " +
                        " AND a.c_id_doctor = ? " +
                        " AND a.c_appointment_date " +
                        " BETWEEN (SELECT det.c_start_date FROM app_fd_vip_subscription_det det " +
                        " JOIN app_fd_vip_subscription subs ON det.c_parent_id = subs.id" +
                        " WHERE subs.c_id_patient = ? AND subs.c_id_doctor = ? AND det.c_active = '1' ) " +
                        " AND (SELECT det.c_end_date FROM app_fd_vip_subscription_det det " +
                        " JOIN app_fd_vip_subscription subs ON det. c_parent_id = subs.id " +
                        " WHERE subs.c_id_patient = ? AND subs.c_id_doctor = ? AND det.c_active = '1' ) " +
                        " AND a.c_appointment_type = 'TM'";

        // The outer catch covers getConnection and prepareStatement failures, the inner one covers
        // execution and reading; both log the error and leave result as "".
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                // The six placeholders run patient, doctor three times in order: the appointment
                // filter, then the start-date subquery, then the end-date subquery. Reordering the
                // query means moving these indexes to match.
                ps.setString(1, idPatient);
                ps.setString(2, idDoctor);
                ps.setString(3, idPatient);
                ps.setString(4, idDoctor);
                ps.setString(5, idPatient);
                ps.setString(6, idDoctor);
                
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT without GROUP BY yields exactly one row, so the loop body runs once.
                    while (rs.next()) {
                        result = rs.getString("jumlah");                        
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error :" + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }
    
    /**
     * Same query and bindings as getTMUsed except for the final filter c_appointment_type =
     * 'Visit'; a change to the date window has to be made in both methods.
     */
    private String getVisitUsed(String idPatient, String idDoctor){
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query ="SELECT COUNT(a.id) AS jumlah " +
                        " FROM app_fd_vip_appointment a " +
                        " WHERE a.c_status_appointment = 'Completed' " +
                        " AND a.c_patient_username = ? " +
                        " AND a.c_id_doctor = ? " +
                        " AND a.c_appointment_date " +
                        " BETWEEN (SELECT det.c_start_date FROM app_fd_vip_subscription_det det " +
                        " JOIN app_fd_vip_subscription subs ON det.c_parent_id = subs.id" +
                        " WHERE subs.c_id_patient = ? AND subs.c_id_doctor = ? AND det.c_active = '1' ) " +
                        " AND (SELECT det.c_end_date FROM app_fd_vip_subscription_det det " +
                        " JOIN app_fd_vip_subscription subs ON det. c_parent_id = subs.id " +
                        " WHERE subs.c_id_patient = ? AND subs.c_id_doctor = ? AND det.c_active = '1' ) " +
                        " AND a.c_appointment_type = 'Visit'";

        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, idPatient);
                ps.setString(2, idDoctor);
                ps.setString(3, idPatient);
                ps.setString(4, idDoctor);
                ps.setString(5, idPatient);
                ps.setString(6, idDoctor);
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result = rs.getString("jumlah");                        
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error :" + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }
    
    /**
     * Returns c_dv_per_month of the master subscription type named by the active detail. If no
     * active detail matches, no row comes back and "" is returned. The LEFT JOIN to payments adds
     * no filter, but it yields one row per payment, so the type is matched with IN.
     */
    private String getSessionsVisitEntitlement(String idPatient, String idDoctor){
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query ="SELECT c_dv_per_month as jumlah " +
                        " FROM app_fd_vip_mst_subscription " +
                        " WHERE id IN " +
                        "(SELECT det.c_subscription_type AS subsTypeID " +
                        " FROM app_fd_vip_subscription subs " +
                        " JOIN app_fd_vip_subscription_det det ON subs.id = det.c_parent_id " +
                        " LEFT JOIN app_fd_vip_payment pay ON subs.id = pay.c_subscription_det_id " +
                        " WHERE subs.c_id_patient = ?  " +
                        " AND subs.c_id_doctor = ? AND det.c_active = '1') " ;

        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, idPatient);
                ps.setString(2, idDoctor);
                
                try (ResultSet rs = ps.executeQuery()) {
                    // If several master rows match, the loop keeps the last one read, so the
                    // allowance comes from that row's c_dv_per_month.
                    while (rs.next()) {
                        result = rs.getString("jumlah");                        
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error :" + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }
    
     /**
      * Same lookup as getSessionsVisitEntitlement but returns c_tm_per_month. Only two
      * placeholders are bound because the plan is found through the single IN subquery.
      */
     private String getSessionsTMEntitlement(String idPatient, String idDoctor){
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query ="SELECT c_tm_per_month as jumlah " +
                        " FROM app_fd_vip_mst_subscription " +
                        " WHERE id IN " +
                        "(SELECT det.c_subscription_type AS subsTypeID " +
                        " FROM app_fd_vip_subscription subs " +
                        " JOIN app_fd_vip_subscription_det det ON subs.id = det.c_parent_id " +
                        " LEFT JOIN app_fd_vip_payment pay ON subs.id = pay.c_subscription_det_id " +
                        " WHERE subs.c_id_patient = ?  " +
                        " AND subs.c_id_doctor = ? AND det.c_active = '1') " ;

        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, idPatient);
                ps.setString(2, idDoctor);
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The last matching row wins, as in the Visit allowance lookup.
                        result = rs.getString("jumlah");   
                    }
                }
                catch (SQLException sqlError)
                {
                    LogUtil.error(getClass().getName(), sqlError, "Error :" + sqlError.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
        
     }
    
}
