/*
 * Creates a subscription from a patient referral when a workflow activity runs. execute reads the
 * referral row keyed by the origin process id and takes the next number from the
 * "counter_payment_ref" environment variable as a six-digit payment reference. It inserts a
 * subscription header with that reference as its id, then one detail row pointing at the header,
 * and the detail insert in turn writes an audit-trail row linked to the detail. The advanced
 * counter is saved last. Every insert opens its own connection from the setup data source, so the
 * rows are not written in one transaction.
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
import org.joget.commons.util.UuidGenerator;
import org.joget.directory.dao.GroupDao;
import org.joget.directory.dao.RoleDao;
import org.joget.directory.dao.UserDao;
import org.joget.directory.model.service.DirectoryUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.service.WorkflowUserManager;

public class InsertToSubscription extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map properties) {

        WorkflowAssignment workflowAssignment = (WorkflowAssignment) properties.get("workflowAssignment");

        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // The origin process id doubles as the referral record id that getPatientData looks up.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

        DirectoryUtil.getUserSecurity();

        RoleDao roleDao = (RoleDao) AppUtil.getApplicationContext().getBean("roleDao");
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        GroupDao groupDao = (GroupDao) AppUtil.getApplicationContext().getBean("groupDao");
        
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        EnvironmentVariable counterPaymentRef = environmentVariableDao.loadById("counter_payment_ref", appDef);

        String counterPaymentRefStr = counterPaymentRef.getValue();

        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // This username fills createdBy and modifiedBy in every inserted row. The first and last
        // names, joined by a space, fill the matching name columns.
        String currentUser = wum.getCurrentUsername();

        String fullName = wum.getCurrentUser().getFirstName() + " " + wum.getCurrentUser().getLastName();

        LogUtil.info(getClass().getName(), "id :" + processId);

        // If no referral row matches, the four patient fields stay null and are bound as nulls in
        // the subscription insert.
        String charges = null, subscription = null, idPatient = null, idDoctor = null, clinic = null, patientName = null;

        List<UserDataPatient> vipUser = new ArrayList<UserDataPatient>();

        vipUser = getPatientData(processId);

        // With several matching rows, the last one's values are used.
        for (UserDataPatient x : vipUser) {
            idDoctor = x.getIdDoctor();
            idPatient = x.getIdPatient();
            clinic = x.getClinic();
            patientName = x.getName();
        }

        // Every tool that advances the counter holds the shared environmentVariableDao from reading
        // it to saving it, so two runs never take the same reference; it is read again under the lock.
        synchronized (environmentVariableDao) {
            counterPaymentRef = environmentVariableDao.loadById("counter_payment_ref", appDef);
            counterPaymentRefStr = counterPaymentRef.getValue();
            // next payment reference, zero-padded to six digits
            int counter = 0;
            // parseInt throws NumberFormatException when the stored value is not a plain integer,
            // which leaves the method before any insert and without saving the counter. Example: a
            // stored "41" becomes 42, and "%06d" turns it into "000042". From 999999 the next
            // reference is "1000000", since the format pads but does not truncate.
            counter = Integer.parseInt(counterPaymentRefStr);
            ++counter;
            String paymentRefFormat = "%06d";
            String paymentRef = String.format(paymentRefFormat, counter);

            // The header goes in first under paymentRef, and the detail then takes that same
            // paymentRef as its parent id.
            InsertSubscription(paymentRef, idDoctor, clinic, idPatient, currentUser, fullName, patientName);
            InsertSubscriptionDetail(paymentRef, currentUser, fullName);

            // The counter is written back only after both inserts. A failed subscription insert
            // throws, so the counter is not advanced; a failed detail insert is only logged.
            counterPaymentRef.setValue(String.valueOf(counter));
            // update persists the new value under the same id, so the next run counts on from it.
            environmentVariableDao.update(counterPaymentRef);
        }

        return null;
    }

    /**
     * Reads referral rows whose id equals the given id. SQL errors are logged and rethrown, so the
     * caller never takes an empty or partial list for the referral.
     */
    public List<UserDataPatient> getPatientData(String processId) {
        List<UserDataPatient> user = new ArrayList<>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT a.c_refering_doctor_name, a.c_refering_doctor, a.c_id_doctor, a.c_patient_name, a.c_id_patient, a.c_clinic_hospital " +
        "FROM app_fd_vip_patient_referral a " +
        "WHERE id = ?";
        
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, processId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UserDataPatient patient = new UserDataPatient();                        
                        patient.setIdPatient(rs.getString("c_id_patient"));
                        patient.setIdDoctor(rs.getString("c_id_doctor"));
                        patient.setClinic(rs.getString("c_clinic_hospital"));
                        patient.setName(rs.getString("c_patient_name"));
                        user.add(patient);
                    }
                } catch (SQLException sqlException) {
                    LogUtil.error(getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
                    throw new RuntimeException(sqlException);
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        return user;
    }

    /**
     * Inserts the subscription header with the payment reference as its id. Creator and modifier
     * are both the current user, and all three timestamps come from the database clock. SQL
     * errors are logged and rethrown.
     */
    private String InsertSubscription(String paymentRef, String doctor, String clinic, String patient, String uname, String fullName, String patientName) {

        String uuid = UuidGenerator.getInstance().getUuid();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "INSERT INTO app_fd_vip_subscription"
                + "(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_id_doctor, c_id_patient, c_patient_name, c_clinic_hospital, c_subscription_date ) "
                + "VALUES(?, NOW(),NOW(), "
                + "?, ?, ?, ?, "
                + "?, ?, ?, ?, NOW())";

        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                // Placeholders follow the column list: the id, then the username and full-name
                // pair twice (creator, then modifier), then doctor id, patient id, patient name
                // and clinic.
                ps.setString(1, paymentRef);

                ps.setString(2, uname);
                ps.setString(3, fullName);
                ps.setString(4, uname);
                ps.setString(5, fullName);
                ps.setString(6, doctor);
                ps.setString(7, patient);
                ps.setString(8, patientName);
                ps.setString(9, clinic);

                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }

        return uuid;
    }

    /**
     * Inserts one detail row under the header parentId, with a new uuid of its own and a second
     * uuid reserved for the audit-trail row, then writes that audit row. Start date, end date,
     * charges and subscription type are stored as empty strings, status as "Referral" and the
     * active flag as "1". SQL errors are logged but not rethrown.
     */
    private void InsertSubscriptionDetail(String parentId, String uname, String fullName) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String uuid = UuidGenerator.getInstance().getUuid();
        // uuidAT links the two rows both ways. The detail's c_id_audit_trail holds it, and it
        // becomes the audit row's id, whose c_parent_id is the detail's uuid.
        String uuidAT = UuidGenerator.getInstance().getUuid();
        
        String query = "INSERT INTO app_fd_vip_subscription_det"
                + "(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_start_date, c_end_date, c_charges, c_parent_id, c_subscription_type, c_status,c_active,c_id_audit_trail ) "
                + "VALUES(?, NOW(),NOW(), "
                + "?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = ds.getConnection()) {

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, uuid);

                ps.setString(2, uname);
                ps.setString(3, fullName);
                ps.setString(4, uname);
                ps.setString(5, fullName);
                ps.setString(6, "");
                ps.setString(7, "");
                ps.setString(8, "");
                ps.setString(9, parentId);
                ps.setString(10, "");
                ps.setString(11, "Referral");
                ps.setString(12, "1");
                ps.setString(13, uuidAT);

                ps.executeUpdate();
                
                // This runs only after the detail insert succeeded; if executeUpdate throws, no
                // audit row is written. The audit insert takes a separate connection while this
                // one is still open.
                InsertAuditTrail(uuidAT,uuid, uname, fullName);

            }
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }

    }
    
    /**
     * Inserts the audit row for a new subscription detail, with activity name "Insert
     * Subscription" and the user's full name in c_update_by. Errors are logged and not rethrown,
     * so a failed audit insert leaves the header and detail in place and the counter still
     * advances.
     */
    private void InsertAuditTrail(String uuid, String parentId, String uname, String fullName){
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = "INSERT INTO app_fd_vip_audit_trail_subs"
                + "(id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_start_date, c_end_date, c_date, c_activity_name, c_parent_id, c_update_by )"
                + "VALUES(?, NOW(),NOW(), "
                + "?, ?, ?, ?, "
                + "?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), ?, ?, ?)";
        try (Connection con = ds.getConnection()) {

            try (PreparedStatement ps = con.prepareStatement(query)) {
                // Placeholders 6 and 7 are the empty start and end dates. c_date is filled in SQL,
                // so placeholders 8 to 10 are the activity name, the parent detail id and the
                // updater.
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
            }
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }
        
    }

    @Override
    public String getName() {
        return "DOBBS - Insert To Subscription";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Insert To Subscription From Refferal Process";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Insert To Subscription";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null means the plugin offers no configuration form.
        return null;
    }

}
