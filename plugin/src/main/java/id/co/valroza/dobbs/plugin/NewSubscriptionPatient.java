/*
 * Turns a patient's new-subscription form record into a subscription row, a subscription detail
 * row and an audit-trail row when a workflow step runs this tool. execute reads the record whose
 * id is the origin process id. Under a lock on the environment-variable DAO, it takes the next
 * six-digit payment reference from the counter_payment_ref variable. That reference becomes the
 * subscription row's id and the detail row's parent id. The detail insert then writes the audit
 * row, and each of those two rows stores the other's id; every insert opens its own connection
 * from the setupDataSource bean.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.PatientNewSubscription;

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
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.service.WorkflowManager;
import org.joget.workflow.model.service.WorkflowUserManager;

public class NewSubscriptionPatient extends DefaultApplicationPlugin {

    /**
     * Runs once per workflow step; props must hold the current WorkflowAssignment under the key
     * workflowAssignment, and the method always returns null.
     */
    public Object execute(Map props) {
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) props.get("workflowAssignment");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // getSubs is queried with the origin process id, so the form record is looked up by that
        // id rather than by the id of this step's own process.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        // The trial code only decides the detail row's status, so it is read once here, outside
        // the lock.
        EnvironmentVariable subsTypeTrial = environmentVariableDao.loadById("subscription_code_trial", appDef);
        String trialCode = subsTypeTrial.getValue();
        EnvironmentVariable counterPaymentRef = environmentVariableDao.loadById("counter_payment_ref", appDef);
        String counterPaymentRefStr = counterPaymentRef.getValue();
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
            List<PatientNewSubscription> subs = new ArrayList<>();
            subs = getSubs(processId);
            String createdBy = null;
            String createdByName = null;
            String charges = null;
            String idDoctor = null;
            String patientName = null;
            String subscriptionType = null;
            String clinicHospital = null;
            String idPatient = null;
        // If several rows match, the last row's values win; if none match, every value stays null
        // and the inserts below still run, writing nulls into those columns.
        for (PatientNewSubscription x : subs) {
            x.getDateCreated();
            x.getDateModified();
            createdBy = x.getCreatedBy();
            createdByName = x.getCreatedByName();
            charges = x.getCharges();
            idDoctor = x.getIdDoctor();
            patientName = x.getPatientName();
            subscriptionType = x.getSubscriptionType();
            clinicHospital = x.getClinicHospital();
            idPatient = x.getIdPatient();
            x.getSubscriptionDate();
        }
        // Every tool that advances the counter holds the shared environmentVariableDao from reading
        // it to saving it, so two runs never take the same reference; it is read again under the lock.
        synchronized (environmentVariableDao) {
            counterPaymentRef = environmentVariableDao.loadById("counter_payment_ref", appDef);
            counterPaymentRefStr = counterPaymentRef.getValue();
            // Next payment reference: stored counter plus one, zero-padded to six digits
            int counter = Integer.parseInt(counterPaymentRefStr) + 1;
            String paymentRefFormat = "%06d";
            // For example, a stored value of 41 gives counter 42 and reference 000042. %06d only
            // sets a minimum width, so 1000000 stays seven digits. A non-numeric stored value
            // makes parseInt throw before any row is written.
            String paymentRef = String.format(paymentRefFormat, counter);
            // The reference is the subscription row's primary key, and passing it as parentId is
            // what ties the detail row to that subscription.
            InsertSubscription(paymentRef, idDoctor, clinicHospital, idPatient, createdBy, createdByName, patientName);
            InsertSubscriptionDetail(paymentRef, subscriptionType, charges, createdBy, createdByName, trialCode);
            // The counter is saved after both inserts. A failed subscription insert throws, so
            // nothing more is written and the reference is not used up; a failed detail insert is
            // only logged, and the counter still advances past the subscription already written.
            counterPaymentRef.setValue(String.valueOf(counter));
            environmentVariableDao.update(counterPaymentRef);
        }

        return null;
    }
    /**
     * Writes the subscription header row: the caller's user name and full name fill both the
     * created and modified columns, and the database's NOW() fills both timestamps and the
     * subscription date.
     */
    private void InsertSubscription(String paymentRef, String doctor, String clinic, String patient, String uname, String fullName, String patientName) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "INSERT INTO app_fd_vip_subscription(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_id_doctor, c_id_patient, c_patient_name, c_clinic_hospital, c_subscription_date )"
                + " VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, NOW())";
        // try-with-resources closes the statement and returns the connection even when
        // executeUpdate throws, before the catch below runs.
        try ( Connection con = ds.getConnection()) {
            try ( PreparedStatement ps = con.prepareStatement(query)) {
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

            // Errors are logged and rethrown, so execute writes no detail or audit row for a
            // subscription that is not there and does not advance the counter.
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns an empty list on no match. A database error is logged and rethrown, so the caller
     * never takes a partial list for the record.
     */
    public List<PatientNewSubscription> getSubs(String id) {
        List<PatientNewSubscription> subs = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Every column, dates included, is read with getString and copied unchanged into the
        // model.
        String query = "select id, dateCreated, dateModified, createdBy,  createdByName, c_charges, c_id_doctor,  c_patient_name, c_subscription_type,  c_clinic_hospital, c_id_patient,  c_subscription_date from app_fd_vip_patient_subs WHERE id = ? ";

        try ( Connection con = ds.getConnection()) {
            try ( PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, id);
                try ( ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        PatientNewSubscription subscription = new PatientNewSubscription();
                        subscription.setId(rs.getString("id"));
                        subscription.setDateCreated(rs.getString("dateCreated"));
                        subscription.setDateModified(rs.getString("dateModified"));
                        subscription.setCreatedBy(rs.getString("createdBy"));
                        subscription.setCreatedByName(rs.getString("createdByName"));
                        subscription.setCharges(rs.getString("c_charges"));
                        subscription.setIdDoctor(rs.getString("c_id_doctor"));
                        subscription.setPatientName(rs.getString("c_patient_name"));
                        subscription.setSubscriptionType(rs.getString("c_subscription_type"));
                        subscription.setClinicHospital(rs.getString("c_clinic_hospital"));
                        subscription.setIdPatient(rs.getString("c_id_patient"));
                        subscription.setSubscriptionDate(rs.getString("c_subscription_date"));
                        subs.add(subscription);
                    }
                } catch (SQLException queryEx) {
                    // This catch covers running the query and reading the rows; the outer catch
                    // covers getting the connection and preparing the statement.
                    LogUtil.error(getClass().getName(), queryEx, "Error : " + queryEx.getMessage());
                    throw new RuntimeException(queryEx);
                }
            }
          } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        return subs;
    }

    /**
     * The name, version, description and label are fixed strings that the platform shows for this
     * plugin.
     */
    public String getName() {
        return "DOBBS - Patient New Subscription";
    }

    public String getVersion() {
        return "1.0.0";
    }

    public String getDescription() {
        return "DOBBS - Patient New Subscription (Insert To Subscription Detail & Audit Trail)";
    }

    public String getLabel() {
        return "DOBBS - Patient New Subscription";
    }

    public String getClassName() {
        return getClass().getName();
    }

    /**
     * Returns no property definitions, so execute depends only on the workflowAssignment entry of
     * props.
     */
    public String getPropertyOptions() {
        return null;
    }

    /**
     * Writes one detail row under the subscription whose id is parentId, and through
     * InsertAuditTrail one audit row for that detail.
     */
    private void InsertSubscriptionDetail(String parentId, String subsType, String charges, String uname, String fullName, String trialCode) {
        String status = "";
        // Because equals is called on trialCode, a null subsType gives Not Paid. For example, with
        // trialCode TRIAL a subsType of TRIAL gives Trial, and any other type gives Not Paid.
        if (trialCode.equals(subsType)) {
            status = "Trial";
        } else {
            status = "Not Paid";
        }
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // Two ids are drawn: uuid keys the detail row and uuidAt keys the audit row. The detail
        // row stores uuidAt in c_id_audit_trail, and the audit row stores uuid as its parent id.
        String uuid = UuidGenerator.getInstance().getUuid();
        String uuidAt = UuidGenerator.getInstance().getUuid();
        String query = "INSERT INTO app_fd_vip_subscription_det(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_charges, c_parent_id, c_subscription_type, c_status,c_active,c_id_audit_trail )"
                + " VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, uuid);
                ps.setString(2, uname);
                ps.setString(3, fullName);
                ps.setString(4, uname);
                ps.setString(5, fullName);
                // The start and end dates are written as empty strings, and c_active is set to 1.
                ps.setString(6, "");
                ps.setString(7, "");
                ps.setString(8, charges);
                ps.setString(9, parentId);
                ps.setString(10, subsType);
                ps.setString(11, status);
                ps.setString(12, "1");
                ps.setString(13, uuidAt);
                ps.executeUpdate();
                // The audit row is written only after the detail insert succeeds, on a separate
                // connection taken while this one is still open.
                InsertAuditTrail(uuidAt, uuid, uname, fullName);
            }
        } catch (SQLException ex) {
            // An audit-trail failure is caught inside InsertAuditTrail, so this catch sees only
            // errors from the detail insert itself.
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }
    }
    
        /**
         * Records one Insert Subscription activity: uuid becomes this row's id and parentId the
         * detail row's id. Errors are logged and not rethrown.
         */
        private void InsertAuditTrail(String uuid, String parentId, String uname, String fullName) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The database's DATE_FORMAT fills c_date as abbreviated month, zero-padded day,
        // four-digit year and 12-hour time with AM or PM. The caller's full name also goes into
        // c_update_by.
        String query = "INSERT INTO app_fd_vip_audit_trail_subs(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_date, c_activity_name, c_parent_id, c_update_by )"
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), ?, ?, ?)";
        try ( Connection con = ds.getConnection()) {
            try ( PreparedStatement ps = con.prepareStatement(query)) {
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
}
