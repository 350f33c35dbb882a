/*
 * Copies each row of app_fd_vip_subscription into a new row of app_fd_vip_subscription_det, and
 * each new detail row gets a matching row in app_fd_vip_audit_trail_subs. execute loads every
 * header row through getSubscriptionBefore and passes its fields to InsertSubscriptionDetail.
 * InsertSubscriptionDetail inserts the detail row and then calls InsertAuditTrail, using a pair of
 * freshly generated ids that link the two rows. Every database method takes its own connection
 * from the "setupDataSource" bean. SQL errors are logged and swallowed rather than thrown, so a
 * failed row does not stop the loop.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.UpdateSubscription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.dao.EnvironmentVariableDao;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.UuidGenerator;
import org.joget.plugin.base.DefaultApplicationPlugin;

/**
 * Joget application plugin: the platform calls execute with a property map, which this
 * implementation never reads.
 */
public class UpdateStructureSubscription extends DefaultApplicationPlugin{
    
    @Override
    public Object execute(Map map) {
        
        AppUtil.getCurrentAppDefinition();
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        List<UpdateSubscription>  subs  = new ArrayList<>();
        subs = getSubscriptionBefore();
        // Counts processed rows for the log banner only; the message shows it as one-based, so the
        // first row logs as 1.
        int i = 0;
        for (UpdateSubscription subscription : subs) {
            LogUtil.info(getClassName(), "==================== Olah Data Ke : "+ (i+1) + "===============");
            
            // The header's id is passed on as the detail's parent id. Only the dates, creator,
            // charges, type, status and start/end dates reach the insert.
            String id = subscription.getId();
            String dateCreated = subscription.getDateCreated();
            String dateModified = subscription.getDateModified();
            String createdBy = subscription.getCreatedBy(); 
            String createdByName = subscription.getCreatedByName(); 
            String charges = subscription.getCharges();
            String idDoctor = subscription.getIdDoctor();
            String clinicHospital = subscription.getClinicHospital();
            String idPatient = subscription.getIdPatient();
            String subscriptionDate = subscription.getSubscriptionDate();
            String subscriptionType = subscription.getSubscriptionType();
            String status = subscription.getStatus();
            String endDate = subscription.getEndDate();
            String startDate = subscription.getStartDate();
            String patientName = subscription.getPatientName(); 
            
            //inser data baru             
            InsertSubscriptionDetail(dateCreated, dateModified, id, subscriptionType, charges, createdBy, createdByName, status, startDate, endDate);
             
            // Incremented whether or not the insert succeeded, because InsertSubscriptionDetail's
            // boolean result is ignored here.
            i++;            
            LogUtil.info(getClassName(), "==========================================================");
        }
                
        
        LogUtil.info(getClassName(), "========================..... Selesai ..... ========================");
        
        // Returns null whether or not any row was copied; failures show only in the log.
        return null;
    }
    
    /**
     * Reads the whole table with no WHERE clause, so every run processes every header row again.
     * Each column is read as a string. An SQL error is logged and whatever rows were collected so
     * far are returned, so the result may be empty but is never null.
     */
    public  List<UpdateSubscription> getSubscriptionBefore(){ 
         List<UpdateSubscription>  subs  = new ArrayList<>();
         DataSource ds           = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
         // The selected column names must match the labels used by the getString calls below, or
         // those calls fail and the catch ends the read.
         String query            = "SELECT id, dateCreated, dateModified, createdBy,  createdByName, c_charges, c_id_doctor, c_clinic_hospital,  c_id_patient, c_subscription_date, c_subscription_type,  c_status, c_end_date, c_start_date, c_patient_name  FROM app_fd_vip_subscription";
         try (Connection con = ds.getConnection();
             PreparedStatement ps = con.prepareStatement(query)) {
             // The inner catch covers query execution and row iteration. The outer catch covers
             // getting the connection and preparing the statement. Both only log.
             try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UpdateSubscription subscription = new UpdateSubscription();
                        subscription.setId(rs.getString("id"));
                        subscription.setDateCreated(rs.getString("dateCreated"));
                        subscription.setDateModified(rs.getString("dateModified"));
                        subscription.setCreatedBy(rs.getString("createdBy"));
                        subscription.setCreatedByName(rs.getString("createdByName"));
                        subscription.setCharges(rs.getString("c_charges"));
                        subscription.setIdDoctor(rs.getString("c_id_doctor"));
                        subscription.setClinicHospital(rs.getString("c_clinic_hospital"));
                        subscription.setIdPatient(rs.getString("c_id_patient"));
                        subscription.setSubscriptionDate(rs.getString("c_subscription_date"));
                        subscription.setSubscriptionType(rs.getString("c_subscription_type"));
                        subscription.setStatus(rs.getString("c_status"));
                        subscription.setEndDate(rs.getString("c_end_date"));
                        subscription.setStartDate(rs.getString("c_start_date"));
                        subscription.setPatientName(rs.getString("c_patient_name"));
                        subs.add(subscription);
                     }
             } catch (SQLException ex) {
                    LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
             }
         }catch(SQLException ex){
             LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
         }
        
        
        return subs;
    }
    
        
    /**
     * Name, version, description and label are fixed strings shown by the platform for this
     * plugin.
     */
    @Override
    public String getName() {
        return "DOBBS - Update Structure Subscription";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Update Structure Subscription";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Update Structure Subscription";
    }

    /**
     * Used as the logger category in the info and error calls of this class.
     */
    @Override
    public String getClassName() {
         return getClass().getName();
    }

    /**
     * Returns no property definitions, so the plugin exposes no settings to configure.
     */
    @Override
    public String getPropertyOptions() {
        return null;
    }
    
    
    /**
     * Inserts one header row whose id is the given paymentRef. uname and fullName fill both the
     * created and the modified columns. c_active is fixed to 'New' in the SQL. Returns true only
     * when the insert reports at least one affected row, and false when it affects none or an SQL
     * error is caught.
     */
    private boolean InsertSubscription(String paymentRef , String dateCreated ,String dateModified,String subsDate, String doctor,String clinic,String patient,String uname,String fullName,String patientName){
        boolean result = false;
        String uuid       = UuidGenerator.getInstance().getUuid();
        DataSource ds       = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query        = "INSERT INTO app_fd_vip_subscription(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_id_doctor, c_id_patient, c_patient_name, c_clinic_hospital, c_subscription_date, c_active ) "
                + "VALUES(?,  ? , ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, 'New')";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) { 
                ps.setString(1, paymentRef);
                ps.setString(2, dateCreated);
                ps.setString(3, dateModified);
                ps.setString(4, uname);  
                ps.setString(5, fullName);
                ps.setString(6, uname);
                ps.setString(7, fullName);
                ps.setString(8, doctor);
                ps.setString(9, patient);
                ps.setString(10,patientName);  
                ps.setString(11, clinic);
                ps.setString(12, subsDate);
                int rowCount = ps.executeUpdate();
                if(rowCount > 0){ 
                  result = true;      
                }
            } catch (SQLException ex) {
                LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            }
        return result;
    }   
    
    
    /**
     * Inserts one detail row under the header parentId and then writes its audit trail. Returns
     * true only if the detail insert affected a row. An audit failure does not change the result,
     * because InsertAuditTrail catches its own errors.
     */
    private boolean InsertSubscriptionDetail(String dateCreated , String dateModified ,String parentId,String subsType, String charges,String uname,String fullName, String status, String startDate, String endDate){
        // Maps status to c_active: "Expired" in any letter case gives "2", and anything else,
        // including null, gives "1". For example "EXPIRED" gives 2 and "Active" gives 1.
        String active = "1";
        if("Expired".equalsIgnoreCase(status)){
            active = "2";
        }else{
            active = "1";
        }
        boolean result = false;
        DataSource ds       = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // uuid becomes the detail row's id, and uuidAt becomes the audit row's id. The detail row
        // stores uuidAt in c_id_audit_trail, and the audit row stores uuid as its parent id, so
        // each row points at the other.
        String uuid       = UuidGenerator.getInstance().getUuid();
        String uuidAt     = UuidGenerator.getInstance().getUuid();
        String query        = "INSERT INTO app_fd_vip_subscription_det(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_charges, c_parent_id, c_subscription_type, c_status,c_active,c_id_audit_trail ) "
                + "VALUES(?,  ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) { 
                ps.setString(1, uuid);
                ps.setString(2, dateCreated);
                ps.setString(3, dateModified);
                ps.setString(4, uname);  
                ps.setString(5, fullName);
                ps.setString(6, uname);
                ps.setString(7, fullName);
                ps.setString(8, startDate);
                ps.setString(9, endDate);
                ps.setString(10, charges);  
                ps.setString(11, parentId);
                ps.setString(12, subsType);
                ps.setString(13, status);
                ps.setString(14, active);
                ps.setString(15, uuidAt);
                // A count above zero sets the result. The audit insert below runs either way, as
                // long as no exception was thrown.
                int rowCount = ps.executeUpdate();
                if(rowCount > 0){
                  LogUtil.info(getClassName(), ".......... Insert To Subscription Det............");
                  result = true;      
                }
                
                // Runs only after the detail insert has returned, and on a separate connection
                // obtained inside InsertAuditTrail. If the detail insert throws, control jumps to
                // the catch and no audit row is written.
                InsertAuditTrail(dateCreated,dateModified,uuidAt,uuid,uname,fullName);
            } catch (SQLException ex) {
                LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            }
        return result;
    }
    
    
    /**
     * The parameter uuid is the audit row's own id, and parentId is the detail row's id it belongs
     * to. Returns nothing: success and failure are visible only in the log.
     */
    private void InsertAuditTrail(String dateCreated , String dateModified , String uuid, String parentId, String uname, String fullName){
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // c_date is computed by the database at insert time using MySQL DATE_FORMAT. The format
        // gives an abbreviated month, the day, the year and a 12-hour time with AM/PM, rather than
        // a value passed in from Java.
        String query            = "INSERT INTO app_fd_vip_audit_trail_subs(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_date, c_activity_name, c_parent_id, c_update_by )"
        + "VALUES(?,  ? , ? , ?, ?, ?, ?, ?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), ?, ?, ?)";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) { 
                ps.setString(1, uuid);
                ps.setString(2, dateCreated);
                ps.setString(3, dateModified);
                ps.setString(4, uname);  
                ps.setString(5, fullName);
                ps.setString(6, uname);
                ps.setString(7, fullName);
                // Start and end dates are written as empty strings, not the detail's dates.
                ps.setString(8, "");
                ps.setString(9, "");
                // The activity name is always "Insert Subscription", and c_update_by repeats
                // fullName.
                ps.setString(10, "Insert Subscription");  
                ps.setString(11, parentId);
                ps.setString(12, fullName);
                ps.executeUpdate();
                LogUtil.info(getClassName(), ".......... Insert To Audit Trail ............");
            } catch (SQLException ex) {
                LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            }
    }
    
    
    
    /**
     * Deletes the header row with the given id. An id that matches nothing affects zero rows and
     * still logs "Delete Data". Any exception, not just SQLException, is caught and logged.
     */
    public void DeleteSubscriptionOld(String id){
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "DELETE FROM app_fd_vip_subscription WHERE id =  ? ";
        
        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query)) {              
                ps.setString(1,id); 
                ps.executeUpdate();
                LogUtil.info(getClassName(), "Delete Data "+id);
              
        }  catch (Exception e){
            LogUtil.error(getClassName(), e, e.getMessage());
        }
        
    }
}
