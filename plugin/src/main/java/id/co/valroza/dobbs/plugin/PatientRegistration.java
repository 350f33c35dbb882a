/*
 * Registers a patient from a workflow step. It reads the registration form row whose id is the
 * origin process id, creates a directory user if none exists under that username, and copies the
 * patient into the VIP user table. Then, inside a block synchronized on the environment-variable
 * DAO, it rereads a numeric counter and formats the next value as a six-digit reference. That
 * reference becomes the subscription id, which the detail row then uses as its parent. The step
 * also writes an audit-trail row, marks the invite submitted and the registration active, and
 * saves the new counter. Each helper opens its own connection from the setup data source, so the
 * writes are separate statements rather than one transaction.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.UserDataPatient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.joget.apps.app.dao.EnvironmentVariableDao;
import org.joget.apps.app.model.AppDefinition;
import org.joget.apps.app.model.EnvironmentVariable;
import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.SecurityUtil;
import org.joget.commons.util.StringUtil;
import org.joget.commons.util.UuidGenerator;
import org.joget.directory.dao.GroupDao;
import org.joget.directory.dao.RoleDao;
import org.joget.directory.dao.UserDao;
import org.joget.directory.model.User;
import org.joget.directory.model.service.DirectoryUtil;
import org.joget.directory.model.service.UserSecurity;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.service.WorkflowManager;
import org.joget.workflow.model.service.WorkflowUserManager;

/**
 * A Joget process tool: the workflow engine calls execute with a property map, and the metadata
 * methods at the bottom describe the tool.
 */
public class PatientRegistration extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {
        // The assignment supplies the running process id, which is mapped to its origin process id
        // so the form row stored under that id can be found.
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) map.get("workflowAssignment");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());
        UserSecurity us = DirectoryUtil.getUserSecurity();
        RoleDao roleDao = (RoleDao) AppUtil.getApplicationContext().getBean("roleDao");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        GroupDao groupDao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");
        
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao)AppUtil.getApplicationContext().getBean("environmentVariableDao");
        // patient_group_id names the directory group given to the new user;
        // subscription_code_trial is compared with the chosen subscription type to decide the
        // detail status.
        EnvironmentVariable groupVar = environmentVariableDao.loadById("patient_group_id", appDef);
        EnvironmentVariable trialVar = environmentVariableDao.loadById("subscription_code_trial", appDef);
        String pidGroup = groupVar.getValue();
        String subsTrial = trialVar.getValue();
        
        // This value is read again inside the synchronized block before it is used, so the number
        // taken here never reaches any insert.
        EnvironmentVariable counter = environmentVariableDao.loadById("counter_payment_ref", appDef);
        String dbCounter = counter.getValue();  

        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");

        // The current workflow user's username and "first last" name fill the createdBy and
        // modifiedBy columns of every row written below.
        String uname = wum.getCurrentUsername();
        String fullName = wum.getCurrentUser().getFirstName() + " " + wum.getCurrentUser().getLastName();
        List<UserDataPatient> vipUser = new ArrayList();

        String patientName = null;
        String userPassword = null;
        String confirmPass = null;        
        String email = null;
        String telephone = null;
        String subsCharges = null;
        String subsType = null;
        String patientId =null;
        String doctorId = null;
        String clinic = null;     
        String inviteId = null;
        String username = null;

        // A lookup by primary key; if several rows came back the last one wins, and with no row
        // every field below stays null.
        vipUser = getPatientData(processId);
          
        for(UserDataPatient x : vipUser ){
            patientName = x.getName();
            // Passwords sit encrypted in the form table; they are decrypted so they can be hashed
            // for the directory user and encrypted again for the VIP user row.
            userPassword = SecurityUtil.decrypt(x.getPassword());
            confirmPass = SecurityUtil.decrypt(x.getPasswordConfirm());
            email = x.getEmail();
            telephone = x.getPhone();
            subsCharges = x.getCharges();
            subsType = x.getSubscription();
            doctorId = x.getIdDoctor();
            // getPatientData fills the patient id from c_username, so patientId and username carry
            // the same value.
            patientId = x.getIdPatient();
            clinic = x.getClinic();
            inviteId = x.getIdInvite();
            username = x.getUsername();
        }
        
        //create user
        User user = new User();
        // The id and the username are the same value, which is why getUserById below can check for
        // an existing account with the username.
        user.setId(username);
        user.setUsername(username);
        user.setActive(Integer.valueOf("1"));
        user.setFirstName(patientName);
        user.setLastName("");
        user.setEmail(email);

        Set roleSet = new HashSet();
        roleSet.add(roleDao.getRole("ROLE_USER"));
        user.setRoles(roleSet);

        Set groupSet = new HashSet();
        groupSet.add(groupDao.getGroup(pidGroup));
        user.setGroups(groupSet);

        // With a configured UserSecurity the password is encrypted by it together with the
        // username; otherwise it is stored as an MD5 hex digest.
        if (us != null) {
            user.setPassword(us.encryptPassword(username, userPassword));
        } else {
            user.setPassword(StringUtil.md5Base16(userPassword));
        }

        // An existing directory user is left untouched, but the VIP user, subscription and status
        // writes below still run for it; post-processing runs only for a newly added user.
        User checkUser = userDao.getUserById(username);
        if (checkUser == null) {
            LogUtil.info(getClassName(), "Create user : " + user.getUsername());
            userDao.addUser(user);
            
            if (us != null) {
                us.insertUserPostProcessing(user);
            }
            
        }
        
        //insert vip user
        this.InsertVipUser(userPassword, confirmPass, telephone, patientName, email, pidGroup, uname, fullName, username);
        
        //every tool advancing the counter holds the shared dao from reading it to saving it,
        //so no two runs take the same number
        synchronized (environmentVariableDao) {
            // Reloading here, rather than using the earlier read, means the increment starts from
            // the value last saved.
            counter = environmentVariableDao.loadById("counter_payment_ref", appDef);
            // The value must be a plain integer; otherwise the parse below throws
            // NumberFormatException after the directory and VIP user writes but before any
            // subscription row.
            dbCounter = counter.getValue();

            //increment single counter
            int counterAdd = Integer.parseInt(dbCounter) + 1;

            //string format counter 6 digit
            String formatString = "%06d";        
            // Example: a stored counter of "41" gives counterAdd 42 and paymentRef "000042"; once
            // the counter passes 999999 the reference grows to seven digits.
            String paymentRef = String.format(formatString, counterAdd);

            //insert subscription (throws on failure, so nothing below runs)
            this.InsertSubscription(paymentRef, doctorId, clinic, patientId, uname, fullName, patientName);

            //insert subscription detail
            this.InsertSubscriptionDetail(paymentRef, subsType, subsCharges, uname, fullName, subsTrial);

            //update invite table
            this.UpdateInviteTable(inviteId);

            //update active = 1
            this.UpdateStatus(processId);

            // The counter is saved only after the writes; a failure in InsertSubscription leaves
            // it unchanged, while errors that the other helpers log and swallow still let it
            // advance.
            counter.setValue(String.valueOf(counterAdd));
            environmentVariableDao.update(counter);
        }
  
        // No value is handed back to the workflow.
        return null;
    }

    /**
     * Maps every app_fd_vip_patient_reg row with the given id to a UserDataPatient, returning an
     * empty list when none match; any SQLException is logged and rethrown as RuntimeException, so
     * execute stops before a user is created.
     */
    public List<UserDataPatient> getPatientData(String processId) {
        List<UserDataPatient> data = new ArrayList();
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT a.c_full_name, a.c_password, a.c_confirm_password,  a.c_email_address, a.c_charges, a.c_subscription_type,  a.c_mobile_phone_number, a.c_id_doctor, a.c_clinic_hospital,  a.c_id_invite, a.c_username "
                + " FROM app_fd_vip_patient_reg a "
                + " WHERE a.id = ? ";       
        
        
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, processId);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    UserDataPatient datas = new UserDataPatient();
                    datas.setName(rs.getString("c_full_name"));
                    datas.setPassword(rs.getString("c_password"));
                    datas.setPasswordConfirm(rs.getString("c_confirm_password"));
                    datas.setEmail(rs.getString("c_email_address"));
                    datas.setPhone(rs.getString("c_mobile_phone_number"));
                    datas.setCharges(rs.getString("c_charges"));
                    datas.setSubscription(rs.getString("c_subscription_type"));
                    datas.setIdPatient(rs.getString("c_username"));
                    datas.setIdDoctor(rs.getString("c_id_doctor"));
                    datas.setClinic(rs.getString("c_clinic_hospital"));
                    datas.setIdInvite(rs.getString("c_id_invite"));
                    datas.setUsername(rs.getString("c_username"));
                    data.add(datas);
                    
                }
            }catch(SQLException ex) {
                // The inner catch covers running the query and reading rows; the outer one covers
                // getting the connection, preparing the statement and binding the id.
                LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());               
                throw new RuntimeException(ex);
            }
        } catch(SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        
        return data;
    }
    
     /**
      * Counts app_fd_vip_payment rows whose c_date_paid is the database's current date (MySQL
      * CURDATE) and returns the count as a string; on an SQL error it logs and returns the empty
      * string.
      */
     public String getCounter() {
        String counter = "";
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(id) as counter FROM app_fd_vip_payment WHERE c_date_paid = CURDATE() ";
        
        
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            try(ResultSet rs = ps.executeQuery()) {
                 
                while(rs.next()) {
                    
                    // COUNT yields exactly one row, so this loop assigns once.
                    counter = rs.getString("counter");
                }
            }catch(SQLException ex) {
                LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());               
            }
        } catch(SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }

        LogUtil.info(this.getClass().getName(), "result counter : " + counter );
        return counter;
    }
    
    /**
     * Writes one app_fd_vip_user row using the username as both id and c_username; SQL errors are
     * logged, not rethrown, so execute carries on to the counter block.
     */
    private void InsertVipUser(String password, String password_confirm, String phone, String name, String email, 
            String groups, String uname, String fullName, String username) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

       
        String query = "INSERT INTO app_fd_vip_user(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_password, c_password_confirm, c_phone, c_name, c_active, c_email, c_username, c_role, c_groups ) "
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, username);
            ps.setString(2, uname);
            ps.setString(3, fullName);
            ps.setString(4, uname);
            ps.setString(5, fullName);
            
            // Both password fields are stored encrypted with SecurityUtil, the same form the
            // registration table holds them in.
            ps.setString(6, SecurityUtil.encrypt(password));
            ps.setString(7, SecurityUtil.encrypt(password_confirm));
            ps.setString(8, phone);
            ps.setString(9, name);
            // The row is created active, with role ROLE_USER and the directory group id stored as
            // text in c_groups.
            ps.setInt(10, 1);
            ps.setString(11, email);
            ps.setString(12, username);
            ps.setString(13, "ROLE_USER");
            ps.setString(14, groups);
           
            ps.executeUpdate();
           
        } catch(SQLException ex) {
            LogUtil.error(PatientRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }

    }
    
    /**
     * Writes the subscription header whose id is the six-digit payment reference;
     * InsertSubscriptionDetail uses that reference as c_parent_id, and c_subscription_date is set
     * by the database to NOW().
     */
    private void InsertSubscription(String paymentRef, String doctorId, String clinic, String patientid, String uname, String fullName, String patientName) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

       
        String query = "INSERT INTO app_fd_vip_subscription(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_id_doctor, c_id_patient, c_patient_name, c_clinic_hospital, c_subscription_date ) "
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, NOW())";
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            // Nine placeholders here; the two creation timestamps and the subscription date come
            // from NOW().
            ps.setString(1, paymentRef);
            ps.setString(2, uname);
            ps.setString(3, fullName);
            ps.setString(4, uname);
            ps.setString(5, fullName);            
            ps.setString(6, doctorId);
            ps.setString(7, patientid);
            ps.setString(8, patientName);
            ps.setString(9, clinic);
            
           
            ps.executeUpdate();
           
        } catch(SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }

    }
    
    /**
     * Writes one detail row under the subscription and, once it succeeds, its audit-trail row; SQL
     * errors are logged and not rethrown.
     */
    private void InsertSubscriptionDetail(String parentId, String subsType, String charges, String uname, String fullName, String trialCode) {

        String status = "";
        // Example: when the subscription type equals the trial code the status is "Trial", and any
        // other type, including null, gives "Not Paid".
        if(trialCode.equals(subsType)){
            status = "Trial";
        }else{
            status = "Not Paid";
        }
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Two ids cross-link the rows: the detail stores uuidAt in c_id_audit_trail, and the audit
        // row stores uuid as its c_parent_id.
        String uuid = UuidGenerator.getInstance().getUuid();
        String uuidAt = UuidGenerator.getInstance().getUuid();
       
        String query = "INSERT INTO app_fd_vip_subscription_det(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_start_date, c_end_date, c_charges, c_parent_id, c_subscription_type, c_status,"
                + "c_active,c_id_audit_trail ) "
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, uuid);
            ps.setString(2, uname);
            ps.setString(3, fullName);
            ps.setString(4, uname);
            ps.setString(5, fullName);            
            // Start and end dates are written as empty strings, and c_active as the text "1".
            ps.setString(6, "");
            ps.setString(7, "");
            ps.setString(8, charges);
            ps.setString(9, parentId);
            ps.setString(10, subsType);
            ps.setString(11, status);           
            ps.setString(12, "1");
            ps.setString(13, uuidAt);
            
           
            // If this insert throws, control jumps to the catch and no audit-trail row is written.
            ps.executeUpdate();
            
            //audit trail
            this.InsertAuditTrail(uuidAt,uuid,uname,fullName);
            
           
        } catch(SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }

    } 
    
    /**
     * The first argument is the audit row's own id and parentId is the detail row it belongs to;
     * c_date is formatted by MySQL DATE_FORMAT as abbreviated month, two-digit day, four-digit
     * year and 12-hour time with AM/PM.
     */
    private void InsertAuditTrail(String uuid, String parentId, String uname, String fullName) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
       
        String query = "INSERT INTO app_fd_vip_audit_trail_subs(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_start_date, c_end_date, c_date, c_activity_name, c_parent_id, c_update_by )"
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), ?, ?, ?)";
        try(Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            // Ten placeholders; the start and end dates are empty strings, the activity is fixed
            // to "Insert Subscription", and c_update_by receives the full name.
            ps.setString(1, uuid);
            ps.setString(2, uname);
            ps.setString(3, fullName);
            ps.setString(4, uname);
            ps.setString(5, fullName);            
            ps.setString(6, "");
            ps.setString(7, "");
            ps.setString(8, "Insert Subscription");
            ps.setString(9, parentId);
            ps.setString(10, fullName);
            
           
            ps.executeUpdate();
            
           
        } catch(SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }

    }
    
     /**
      * Sets c_register_flag to 'Submitted' on the invite row with this id; any exception is logged
      * and swallowed, and a null id matches no row because SQL comparisons with NULL are never
      * true.
      */
     public void UpdateInviteTable(String idInvite){
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " UPDATE app_fd_vip_invite_patient SET c_register_flag = 'Submitted' WHERE id = ? ";
       
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(query)){

            ps.setString(1, idInvite);             
            ps.executeUpdate();
            
            
        }catch(Exception e){
            LogUtil.error(getClassName(), e, e.getMessage());
        }
        
    } 
    
    /**
     * Marks the registration row active; it uses the same origin process id that getPatientData
     * reads with, so it updates the row this run was built from.
     */
    public void UpdateStatus(String id){
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " UPDATE app_fd_vip_patient_reg SET c_active = '1' WHERE id = ? ";
       
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(query)){

            ps.setString(1, id);             
            ps.executeUpdate();
            
            
        }catch(Exception e){
            LogUtil.error(getClassName(), e, e.getMessage());
        }
        
    }

    /**
     * The name, label and description below are fixed strings the platform shows when listing this
     * tool.
     */
    @Override
    public String getName() {
        return "DOBBS - Patient Registration";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Patient Registration (Insert to VIP User & Dir User)";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Patient Registration";
    }

    /**
     * Also serves as the log tag for the update helpers and the user-creation message.
     */
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Returning null gives the tool no configurable properties, so all its settings come from the
     * environment variables read in execute.
     */
    @Override
    public String getPropertyOptions() {
        return null;
    }

}
