/*
 * Runs as a workflow tool step that turns a saved doctor registration into accounts. It loads the
 * app_fd_vip_doctor_reg row whose id is the origin process id. If no directory user with that
 * username exists, it creates one with ROLE_USER and the group named by the doctor_group_id
 * environment variable. It then inserts an app_fd_vip_user row. Next it compares the row's login
 * status with the admin_group_id value to pick one of two status updates on the registration row,
 * and finally marks the invite row as Submitted. Each SQL method takes its own connection from the
 * setupDataSource bean, and only the read and the vip user insert rethrow their errors.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.UserData;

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
 * Holds no fields, so nothing carries over between executions; every collaborator is looked up
 * from the application context on each call.
 */
public class DoctorRegistration extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map params) {

        WorkflowAssignment workflowAssignment = (WorkflowAssignment) params.get("workflowAssignment");

        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // The origin process id is used as the id of the app_fd_vip_doctor_reg row in the read and
        // in both status updates below.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

        UserSecurity us = DirectoryUtil.getUserSecurity();
        RoleDao roleDao = (RoleDao) AppUtil.getApplicationContext().getBean("roleDao");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        GroupDao groupDao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");

        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        EnvironmentVariable groupDoctor = environmentVariableDao.loadById("doctor_group_id", appDef);
        // The value is treated as a group id: it is looked up for the directory user and also
        // stored as c_groups on the vip user row.
        String groups = groupDoctor.getValue();

        EnvironmentVariable groupAdmin = environmentVariableDao.loadById("admin_group_id", appDef);
        // This value is never used as a group here; it is only compared with the registration's
        // login status to choose the status update.
        String adminGroups = groupAdmin.getValue();

        List<UserData> vipUser = new ArrayList<UserData>();

        //data from user
        String name = null;
        String password = null;
        String password_confirm = null;
        String email  = null;
        String username = null;
        String personal_telephone = null;
        String loginStatus = null;
        String idInvite = "";

        // If no row matches, every field stays null and idInvite stays empty. If several rows
        // match, the loop keeps the last row's values.
        vipUser = getDoctorData(processId);

        for (UserData x : vipUser) {
            name = x.getName();
            // Both password columns hold SecurityUtil-encrypted text. The plain text obtained here
            // is hashed for the directory user and encrypted again by InsertVipUser.
            password = SecurityUtil.decrypt(x.getPassword());
            password_confirm = SecurityUtil.decrypt(x.getPasswordConfirm());
            email = x.getEmail();
            username = x.getUsername();
            personal_telephone = x.getPhone();
            loginStatus = x.getLoginStatus();
            idInvite = x.getIdInvite();
        }

        LogUtil.info(getClassName(), "ID Invite" + idInvite);

        //create user in directory user
        User user = new User();
        // The username doubles as the directory user id, which is what getUserById checks below.
        user.setId(username);
        user.setUsername(username);
        user.setActive(Integer.valueOf("1"));
        user.setFirstName(name);
        user.setLastName("");
        user.setEmail(email);

        Set roleSet = new HashSet();
        // The role set holds exactly one entry: the role looked up by the id ROLE_USER.
        roleSet.add(roleDao.getRole("ROLE_USER"));
        user.setRoles(roleSet);

        Set groupSet = new HashSet();
        // The user gets only the single group whose id came from doctor_group_id.
        groupSet.add(groupDao.getGroup(groups));
        user.setGroups(groupSet);

        // When a UserSecurity implementation is configured, it encodes the password together with
        // the username. Otherwise the stored value is the MD5 hex digest of the plain password.
        if (us != null) {
            user.setPassword(us.encryptPassword(username, password));
        } else {
            user.setPassword(StringUtil.md5Base16(password));
        }

        User checkUser = userDao.getUserById(username);
        // An existing directory user is left unchanged, but the vip user insert and, once it
        // succeeds, the status updates below still run.
        if (checkUser == null) {
            LogUtil.info(getClassName(), "Create user : " + user.getUsername());
            userDao.addUser(user);
            if (us != null) {
                // The post-insert hook runs only for a user created in this call, never for one
                // that already existed.
                us.insertUserPostProcessing(user);
            }
        }

        // The plain passwords are passed in, and InsertVipUser encrypts them again before storing
        // them.
        InsertVipUser(password, password_confirm, personal_telephone, name, email, username, groups);

        LogUtil.info(getClassName(), "Login Status : " + loginStatus);
        LogUtil.info(getClassName(), "Admin Groups  : " + adminGroups);

        // A null or empty login status leaves both status columns untouched, while the invite row
        // is still marked below.
        if (loginStatus != null && !loginStatus.isEmpty()) {

            // The comparison ignores case. For example, with admin_group_id set to "admins", a
            // login status of "ADMINS" sets the row to Approved and active; any other value only
            // sets it active.
            if (loginStatus.equalsIgnoreCase(adminGroups)) {
                UpdateStatus(processId);
            }else{
                UpdateStatusActive(processId);
            }

        }

        // Runs whatever the login status is. When no registration row was found, idInvite is the
        // empty string, so only an invite row whose id is empty could match.
        UpdateInviteTable(idInvite);
        return null;
    }

    /**
     * Sets c_status_approval to Approved and c_active to 1 on one registration row. Failures are
     * only logged, so execute goes on to UpdateInviteTable.
     */
    public void UpdateStatus(String id) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " UPDATE app_fd_vip_doctor_reg "
                + " SET c_status_approval='Approved' , c_active = '1' "
                + "WHERE id = ? ";
        try  (
            Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement(query);
        ) {
            ps.setString(1, id);
            // The affected-row count is ignored, so an id that matches no row passes without any
            // notice.
            ps.executeUpdate();
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());

        }
    }

    /**
     * Sets only c_active to 1 and leaves c_status_approval as it was. Failures are logged and
     * swallowed, as in UpdateStatus.
     */
    public void UpdateStatusActive(String id) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " UPDATE app_fd_vip_doctor_reg "
                + " SET c_active = '1' "
                + "WHERE id = ? ";
        try  (
            Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement(query);
        ) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());

        }
    }

    /**
     * Returns an empty list when the row is missing. A failed query is logged and rethrown.
     */
    public List<UserData> getDoctorData(String processId) {

        List<UserData> user = new ArrayList<UserData>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "SELECT c_name, c_password, c_password_confirm, c_email,  c_username, c_personal_telephone, c_login_status,  c_id_invite FROM app_fd_vip_doctor_reg"
                + " WHERE id = ?";

        try (
             Connection con = ds.getConnection();
             PreparedStatement ps = con.prepareStatement(query);) {

            ps.setString(1, processId);

            try (ResultSet rs = ps.executeQuery();) {

                // Each matching row becomes one UserData, in result order, and execute keeps the
                // last one.
                while (rs.next()) {
                    UserData userData = new UserData();

                    userData.setName(rs.getString("c_name"));
                    userData.setPassword(rs.getString("c_password"));
                    userData.setPasswordConfirm(rs.getString("c_password_confirm"));
                    userData.setEmail(rs.getString("c_email"));
                    userData.setUsername(rs.getString("c_username"));
                    userData.setPhone(rs.getString("c_personal_telephone"));
                    userData.setLoginStatus(rs.getString("c_login_status"));
                    userData.setIdInvite(rs.getString("c_id_invite"));

                    user.add(userData);
                }

            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
                // This inner catch covers running the query and reading the rows. The outer catch
                // covers getting the connection and preparing the statement. Either way the
                // RuntimeException ends execute before any user is created.
                throw new RuntimeException(sqlEx);
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        return user;
    }

    /**
     * Creates the app_fd_vip_user row for the doctor. The current workflow user is recorded as
     * both creator and modifier. A failed insert is logged and rethrown, so the registration is
     * not approved and the invite not marked without this row.
     */
    private void InsertVipUser(String password, String password_confirm, String phone, String name, String email, String username, String groups) {

        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // The workflow user running this step is recorded as both creator and modifier. Its first
        // and last names are joined with one space to form the full name.
        String currentUser = wum.getCurrentUsername();
        String fullName = wum.getCurrentUser().getFirstName() + " " + wum.getCurrentUser().getLastName();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The database clock fills dateCreated and dateModified. The remaining fourteen
        // placeholders are bound in the same order as the columns listed.
        String query = "INSERT INTO app_fd_vip_user("
                + "id,"
                + "dateCreated,"
                + "dateModified, "
                + "createdBy, "
                + "createdByName, "
                + "modifiedBy, "
                + "modifiedByName, "
                + "c_password, "
                + "c_password_confirm, "
                + "c_phone, "
                + "c_name, "
                + "c_active, "
                + "c_email, "
                + "c_username, "
                + "c_role, "
                + "c_groups ) VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (
              Connection con = ds.getConnection();
              PreparedStatement ps = con.prepareStatement(query);) {

            // The vip user row id is the username. If the table rejects a second row with the same
            // id, the SQLException is rethrown below.
            ps.setString(1, username); //id
            ps.setString(2, currentUser);
            ps.setString(3, fullName);
            ps.setString(4, currentUser);
            ps.setString(5, fullName);
            // Encrypted with SecurityUtil, the same scheme that execute decrypts from the
            // registration row.
            ps.setString(6, SecurityUtil.encrypt(password));
            ps.setString(7, SecurityUtil.encrypt(password_confirm));
            ps.setString(8, phone);
            ps.setString(9, name);
            ps.setInt(10, 1);
            ps.setString(11, email);
            ps.setString(12, username);
            // The role is stored as fixed text and matches the role given to the directory user.
            ps.setString(13, "ROLE_USER");
            ps.setString(14, groups);

            ps.executeUpdate();

        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getName() {
        return "DOBBS - Doctor Registration";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Doctor Registration (Insert to VIP User & Dir User)";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Doctor Registration";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null gives the plugin no configurable properties.
        return null;
    }

    public void UpdateInviteTable(String idInvite) {

        LogUtil.info(getClassName(), "Masuk Update");

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The id comes from c_id_invite on the registration row. Errors are logged and swallowed,
        // so execute still returns null.
        String query = " UPDATE app_fd_vip_invite_doctor "
                + " SET c_register_flag = 'Submitted' "
                + "WHERE id = ? ";
        try  (
            Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement(query);
        ) {
            ps.setString(1, idInvite);
            ps.executeUpdate();
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());

        }
    }

}
