/*
 * Syncs a patient's profile from a registration form record into the platform user directory and
 * into the app_fd_vip_user form table. execute resolves the origin process id, reads the
 * app_fd_vip_patient_reg row through getPatientData and decrypts its passwords. It updates an
 * existing directory user with the same username, then re-encrypts the passwords and writes the
 * profile through UpdateVIPUser. The patient form uses its own column names (c_full_name,
 * c_confirm_password, c_email_address) and also carries charges and subscription type. Each
 * database helper borrows its own connection from the setupDataSource bean and turns SQL failures
 * into RuntimeException after logging.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.UserDataPatient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.dao.EnvironmentVariableDao;
import org.joget.apps.app.model.AppDefinition;
import org.joget.apps.app.model.EnvironmentVariable;
import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.SecurityUtil;
import org.joget.commons.util.StringUtil;
import org.joget.directory.dao.GroupDao;
import org.joget.directory.dao.RoleDao;
import org.joget.directory.dao.UserDao;
import org.joget.directory.model.User;
import org.joget.directory.model.service.DirectoryUtil;
import org.joget.directory.model.service.UserSecurity;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;

/**
 * Keeps no fields; every execute call fetches its beans from the application context afresh.
 */
public class UpdatePatientProfile extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {

        WorkflowAssignment workflowAssignment = (WorkflowAssignment) map.get("workflowAssignment");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // The patient registration row is keyed by the origin process id, so the lookup must use
        // this resolved value and not the assignment's own process id.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

        UserSecurity us = DirectoryUtil.getUserSecurity();
        RoleDao roleDao = (RoleDao) AppUtil.getApplicationContext().getBean("roleDao");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        GroupDao groupDao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");

        AppDefinition appDef   = AppUtil.getCurrentAppDefinition();
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        // patient_group_id is read from the current app's environment variables before any
        // registration data is loaded.
        EnvironmentVariable groupPatient     = environmentVariableDao.loadById("patient_group_id",  appDef);
        String groupPatientId = groupPatient.getValue();
        
        //---------------------------------------- Define All Variable ----------------------------------------
        List<UserDataPatient> vipUser = new ArrayList<UserDataPatient>();

        // These remain null if getPatientData finds no row, and the nulls are then passed on to
        // the directory lookup and to UpdateVIPUser.
        String password = null;
        String password_confirm = null;
        String username = null;
        String name = null;
        String email = null;
        String active = null;

        //user information from the registration
        vipUser = getPatientData(processId);       
        // Values from each row overwrite the previous row's values, so with several matches the
        // last row read is the one applied.
        for (UserDataPatient x : vipUser) {
           
                name = x.getName();
                // The decrypted plain text is hashed for the directory below and re-encrypted with
                // SecurityUtil for the form table.
                password = SecurityUtil.decrypt(x.getPassword());
                password_confirm = SecurityUtil.decrypt(x.getPasswordConfirm());
                username = x.getUsername();
                email = x.getEmail();
                active = x.getActive();
               
        }
         
        //the applying user in the existing directory table                
        User checkUser = userDao.getUserById(username);
       
        // Directory fields change only for a user that already exists under this username;
        // otherwise only the form table is updated.
        if (checkUser != null){
                   
                //Update User
                checkUser.setFirstName(name);
                checkUser.setEmail(email);
                // A null or non-numeric c_active makes Integer.parseInt throw
                // NumberFormatException, which ends execute before updateUser runs.
                checkUser.setActive(Integer.parseInt(active));    
                    
                // An installed UserSecurity decides the password format; without one the MD5 hex
                // digest of the plain password is stored.
                if (us != null) {
                  checkUser.setPassword(us.encryptPassword(username, password));
                } else {
                  checkUser.setPassword(StringUtil.md5Base16(password));
                }

                LogUtil.info(getClassName(), "Update user : " + checkUser.getUsername());
                boolean result = userDao.updateUser(checkUser);
                if (us != null) {
                // Post-processing runs even when updateUser returns false.
                us.updateUserPostProcessing(checkUser);
                }
          if (result) {
                 
                LogUtil.info(getClassName(), "Update User Sukses");   
          }
        }

        // SecurityUtil ciphertext, not the directory hash, goes into app_fd_vip_user, and the
        // username serves as that row's id.
        String epassword = SecurityUtil.encrypt(password);
        String epassword_confirm = SecurityUtil.encrypt(password_confirm);

      //Change Password
        UpdateVIPUser(epassword, epassword_confirm, username,name,email,active);
        
        return null;
        
    }

    /**
     * Sets password, confirmation, name, email and active on the app_fd_vip_user row whose id
     * equals recordId; no matching row means nothing changes and no error is raised, while any
     * exception is logged and rethrown as RuntimeException.
     */
    public void UpdateVIPUser(String password, String password_confirm, String recordId, String name, String email, String active ){

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query 
                = " UPDATE app_fd_vip_user SET c_password = ? "
                        + ", c_password_confirm= ?"
                        + ", c_name =  ?"
                        + ", c_email = ?"
                        + ", c_active = ?"
                        + " WHERE id = ? ";
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, password);
                ps.setString(2, password_confirm);
                ps.setString(3, name);
                ps.setString(4, email);
                ps.setString(5, active);
                ps.setString(6, recordId);
           
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds one UserDataPatient per app_fd_vip_patient_reg row with the given id, including
     * charges and subscription type, or returns an empty list; passwords are left encrypted as
     * stored.
     */
    public List<UserDataPatient> getPatientData(String processId) {
        List<UserDataPatient> user = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT "
                + " c_password,"
                + " c_confirm_password,"
                + " c_full_name,"
                + " c_username,"  
                + " c_email_address," 
                + " c_active,"
                + " c_charges, "
                + " c_subscription_type"
                + " FROM app_fd_vip_patient_reg "
                + "WHERE id = ? ";
       
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {

                ps.setString(1, processId);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                      
                        UserDataPatient userData = new UserDataPatient();
                        
                        userData.setName(rs.getString("c_full_name"));
                        userData.setPassword(rs.getString("c_password"));
                        userData.setPasswordConfirm(rs.getString("c_confirm_password"));
                        userData.setUsername(rs.getString("c_username"));
                        userData.setEmail(rs.getString("c_email_address"));
                        userData.setActive(rs.getString("c_active"));
                        userData.setCharges(rs.getString("c_charges"));
                        userData.setSubscription(rs.getString("c_subscription_type"));
                        user.add(userData);
                    }
                } catch (SQLException ex) {
                    // The inner catch covers query and reading, the outer one the connection and
                    // prepare; the wrapping RuntimeException passes through the outer catch
                    // without being logged again.
                    LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                    throw new RuntimeException(ex);
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        return user;
    }

   
    @Override
    public String getName() {
        // getName, getDescription and getLabel all return this same text.
        return "DOBBS - Update Patient Profile";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Update Patient Profile";
    }
 
    @Override
    public String getLabel() {
        return "DOBBS - Update Patient Profile";
    }

    /**
     * Used as the log category for the LogUtil calls in execute and UpdateVIPUser.
     */
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // No property definition is supplied, so the plugin has no configurable options.
        return null;
    }
    
   
}
