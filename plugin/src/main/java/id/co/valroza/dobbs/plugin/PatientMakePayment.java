/*
 * Settles a patient's payment in a workflow step by reading the payment row whose id is the origin
 * process id, building a transaction ID from its paid date, the subscription code and a per-date
 * count, then updating or replacing the linked subscription detail. execute drives the whole path,
 * and each helper opens and closes its own connection from the setupDataSource bean. The order
 * matters: the payment and subscription master rows must be read before the ID can be built, and
 * the detail's c_active value decides which write path runs. Read helpers differ in failure
 * handling, since some log and return empty results while others rethrow as RuntimeException.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Subscription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * Workflow tool plugin whose execute runs once per activity with the current assignment passed in
 * the props map under "workflowAssignment".
 */
public class PatientMakePayment extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map props) {
       try {
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            WorkflowAssignment workflowAssignment = (WorkflowAssignment) props.get("workflowAssignment");
            // The origin process id is used directly as the id of the app_fd_vip_payment row, so
            // the payment form must have been saved with that id.
            String processId = appService.getOriginProcessId(workflowAssignment.getProcessId());
            
            //get environment var subscription trial
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
            // The trial code only affects the insert path, where it decides whether the new detail
            // is marked Trial or Paid.
            EnvironmentVariable subsTypeTrial = environmentVariableDao.loadById("subscription_code_trial", appDef);
            String trialCode = subsTypeTrial.getValue();
            
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
            String currentUser = wum.getCurrentUsername();
            // The username and this first/last name pair are written as creator and modifier of
            // any new detail and audit trail rows.
            String fullName = wum.getCurrentUser().getFirstName() + " " +wum.getCurrentUser().getLastName();
            
            //get data from vip payment
            List<Subscription> transactionData = new ArrayList<Subscription>(); 
            String date_paid = null;
            String subsType = null;
            String charges = null;
            String paymentRef = null;
            String subsID = null;
            transactionData = getPaymentData(processId);

            // If several rows come back, the last one wins. If none match, every field stays null
            // and the paid date check below stops the tool.
            for (Subscription x : transactionData) {
                date_paid = x.getDatePaid();
                subsType = x.getSubscriptionType();
                charges = x.getCharges();
                paymentRef = x.getPaymentRef();
                subsID = x.getSubsID();
            }
            
            //getting subscription code
            List<Subscription> subscriptionData = new ArrayList<Subscription>();
            String code = null;
            String totalDay = null;
            // The payment's subscription type is looked up as the id of a master subscription row.
            // With no match, code stays null and appears as "null" in the transaction ID.
            subscriptionData = getDataSubscription(subsType);
            
            for (Subscription x : subscriptionData) {
                code = x.getSubsCode();
                totalDay = x.getTotalDay();
            }            

            //generate transaction ID
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // ddMMyy keeps only the two-digit year, so the date part of the ID is always six
            // digits.
            SimpleDateFormat dateTransactionFormat = new SimpleDateFormat("ddMMyy");
            // c_date_paid must be stored as yyyy-MM-dd text; any other form throws ParseException,
            // which is logged, and nothing is updated. A missing payment row or paid date is
            // treated the same way.
            if (date_paid == null) {
                throw new ParseException("No paid date for payment " + processId, 0);
            }
            Date datePaid = dateFormat.parse(date_paid);
            // The parsed date is reformatted for the ID, while the original yyyy-MM-dd text is
            // what the counter query matches on.
            String formatTgl = dateTransactionFormat.format(datePaid);

            // The counter is the number of payments with this payment's paid date, the date of the
            // transaction ID. If that query fails, its error is rethrown and nothing is updated.
            int counter = Integer.valueOf(getCounter(date_paid));
            String runningNumberFormat = "%04d";
            // %04d pads to at least four digits but never truncates, so a count of 7 gives "0007"
            // and a count of 12345 gives "12345".
            String runningNumber = String.format(runningNumberFormat, counter);
             
            
            // The ID is date part, then subscription code, then running number, for example a code
            // "M" and count 7 give the six date digits followed by "M0007".
            String transactionID = formatTgl + code + runningNumber;
              
            //pengecekan status subscriptionnya
            String checkActive = CheckActiveSubscription(subsID);
            
            // The detail's c_active value picks the path: "1" updates the existing detail in
            // place, "2" creates a replacement detail, and any other value, including "" when the
            // detail is missing or the lookup failed, updates nothing.
            if("1".equalsIgnoreCase(checkActive)) {
                //update subscription
                UpdateSubscription(subsType, charges, subsID);
                // UpdateSubscription rethrows its failures, so this log line and the payment
                // update run only after the detail was changed.
                LogUtil.info(this.getClass().getName(), "Payment : Subscription Update");
                    
                //update transaction
                UpdatePayment(transactionID, processId);

            } else if("2".equalsIgnoreCase(checkActive)) { 
                //insert new subscription detail 
                String newSubsId = InsertSubscriptionDetail(paymentRef, subsType, charges, currentUser, fullName, trialCode);

                //update subscription
                UpdateSubscriptionActive("0", subsID);
                // The old detail has already been set to c_active "0" here, and the new detail id
                // is written onto the payment so it points to the replacement.
                LogUtil.info(this.getClass().getName(), "Payment : Subscription Insert");

                //update transaction
                UpdatePaymentNew(transactionID, newSubsId, processId);
            }  

           
        } catch (ParseException ex) {
            // Only ParseException is caught here; RuntimeExceptions thrown by the counter, master
            // lookup or subscription helpers leave execute and reach the plugin's caller.
            Logger.getLogger(PatientMakePayment.class.getName()).log(Level.SEVERE, null, ex);
        }
         // The tool returns null on every completed path, including when no branch matched.
         return null;
    }

    //update transaction id
    public void UpdatePayment(String transactionId, String id) {

        // Failures in this update are only logged, so execute carries on as if the transaction ID
        // had been stored.
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The id matched here is the origin process id passed from execute.
        String query = " UPDATE app_fd_vip_payment SET c_transaction_id = ? WHERE id = ? ";

        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query);) {

            ps.setString(1, transactionId);
            ps.setString(2, id);
            ps.executeUpdate();
            
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
        }
    } 
    
    //update transaction id and subscription detail id
    public void UpdatePaymentNew(String transactionId, String subsId, String id) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // Besides the transaction ID, this links the payment to the newly inserted detail row that
        // replaced the previous one.
        String query = " UPDATE app_fd_vip_payment SET c_transaction_id = ?, c_subscription_det_id = ?  WHERE id = ? ";

        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query);) {

            ps.setString(1, transactionId);
            ps.setString(2, subsId);
            ps.setString(3, id);
            ps.executeUpdate();
            
        } catch (Exception e) {
            // As in UpdatePayment, a failure here is logged and not rethrown.
            LogUtil.error(getClassName(), e, e.getMessage());
        }
    }   
    
    //update subscription
    public void UpdateSubscription(String subscriptionType, String charges, String id) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // Overwrites type and charges with the payment's values and always marks the detail as
        // Paid, whatever status it had.
        String query = " UPDATE app_fd_vip_subscription_det  SET c_subscription_type = ? , c_charges = ?, c_status = 'Paid' WHERE id = ? ";

        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query);) {

            ps.setString(1, subscriptionType);
            ps.setString(2, charges);
            ps.setString(3, id);
            ps.executeUpdate();
            
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
            // Rethrowing makes execute stop before the payment row gets its transaction ID.
            throw new RuntimeException(e);
        }
    }  
    
    //update subscription active
    public void UpdateSubscriptionActive(String active, String id) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // execute calls this with "0" to retire the detail being replaced; the new detail is
        // inserted with "1".
        String query = " UPDATE app_fd_vip_subscription_det  SET c_active = ?  WHERE id = ? ";

        try (Connection conn = ds.getConnection();
                PreparedStatement ps = conn.prepareStatement(query);) {

            ps.setString(1, active);
            ps.setString(2, id);
            ps.executeUpdate();
            
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
            // Rethrown so the payment is not linked to the new detail when the old one could not
            // be retired.
            throw new RuntimeException(e);
        }
    }  
    
    /**
     * Returns the count as text; execute parses it with Integer.valueOf, so a non-numeric result
     * would fail there.
     */
    public String getCounter(String datePaid) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The count includes the payment being processed, whose paid date this is.
        String query = " SELECT COUNT(id) as counter FROM app_fd_vip_payment WHERE c_date_paid = ? ";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            // The paid date is compared as stored text, so rows saved in a different date format
            // are not counted.
            ps.setString(1, datePaid);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    // COUNT always yields one row, so result ends as a numeric string such as "0"
                    // or "3", never the empty default.
                    result = rs.getString("counter");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
                throw new RuntimeException(sqlEx);
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        LogUtil.info(this.getClass().getName(), "result counter : " + result);
        return result;
    }
    
    /**
     * Returns the detail's c_active value, or "" when no detail matches or a query error occurred,
     * since errors here are logged and not rethrown.
     */
    public String CheckActiveSubscription(String id) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = " SELECT c_active AS active FROM app_fd_vip_subscription_det WHERE id = ? ";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, id);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    // If several rows share the id, the last one read decides the path in execute.
                    result = rs.getString("active");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        LogUtil.info(this.getClass().getName(), "result active : " + result);
        return result;
    }  
            
    //Subscription Data
    public List<Subscription> getDataSubscription(String subscriptionTypeId) {

        List<Subscription> subscriptions = new ArrayList<Subscription>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The lookup is by master row id, which execute takes from the payment's
        // c_subscription_type.
        String query = "SELECT c_code, c_total_day FROM app_fd_vip_mst_subscription WHERE id = ? ";
        
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            
            ps.setString(1, subscriptionTypeId);
            
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Subscription subscription = new Subscription();
                                     
                    subscription.setSubsCode(rs.getString("c_code"));   
                    subscription.setTotalDay(rs.getString("c_total_day"));   
                
                    subscriptions.add(subscription);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
                // Unlike the payment lookup, a failure here is rethrown and ends execute before
                // any write.
                throw new RuntimeException(sqlEx);
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }

        return subscriptions;
    }
    
    //Payment Data
    public List<Subscription> getPaymentData(String processId) {

        List<Subscription> payments = new ArrayList<Subscription>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The row id and subscription detail id are read along with the paid date, type, charges
        // and payment reference that execute needs.
        String query = "SELECT id, c_date_paid, c_subscription_type, c_charges, c_payment_ref, c_subscription_det_id FROM app_fd_vip_payment WHERE id = ? ";
        
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            
            ps.setString(1, processId);
            
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Subscription subscription = new Subscription();
                                     
                    subscription.setDatePaid(rs.getString("c_date_paid"));   
                    subscription.setSubscriptionType(rs.getString("c_subscription_type"));   
                    subscription.setCharges(rs.getString("c_charges"));   
                    subscription.setPaymentRef(rs.getString("c_payment_ref"));                     
                    subscription.setSubsID(rs.getString("c_subscription_det_id"));
                    subscription.setId(rs.getString("id"));
                
                    payments.add(subscription);
                }
            } catch (SQLException sqlEx) {
                // Query errors are only logged, so execute receives an empty list and stops at its
                // paid date check.
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }

        return payments;
    }

    @Override
    public String getName() {
        // Name, description and label share one display string.
        return "DOBBS - Patient Make Payment";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Patient Make Payment";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Patient Make Payment";
    }

    @Override
    public String getClassName() {
        // Used as the log source by the update helpers.
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // No configuration properties are offered for this tool.
        return null;
    }
    
    /**
     * Inserts the replacement detail plus its audit trail row and returns the new detail id, which
     * execute stores on the payment.
     */
    private String InsertSubscriptionDetail(String parentId, String subsType, String charges, String uname, String fullName, String trialCode) {
        
        String status = "";
        
        // Calling equals on the trial code means a null subscription type simply compares unequal
        // and gives status Paid.
        if(trialCode.equals(subsType)){
            status = "Trial";
        }else{
            status = "Paid";
        }
        
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String uuid = UuidGenerator.getInstance().getUuid();
        // The audit trail id is made first so it can be stored in the detail's c_id_audit_trail
        // and then reused as the audit row's own id.
        String uuidAt = UuidGenerator.getInstance().getUuid();

        String query = "INSERT INTO app_fd_vip_subscription_det(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_charges, c_parent_id, c_subscription_type, c_status,c_active,c_id_audit_trail ) "
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            //insert into Subscription
            ps.setString(1, uuid); //id
            ps.setString(2, uname); //create by
            ps.setString(3, fullName);//create by name
            ps.setString(4, uname);//modify
            ps.setString(5, fullName);//modify name
            // Start and end dates are stored as empty strings rather than computed from the
            // subscription's total days.
            ps.setString(6, "");//start date
            ps.setString(7, "");//end date
            ps.setString(8, charges);//charges
            // The payment reference becomes the new detail's parent id.
            ps.setString(9, parentId);//parent id
            ps.setString(10, subsType);//subs type
            ps.setString(11, status);//status
            // New details always start active, matching the "1" that CheckActiveSubscription
            // reports on later runs.
            ps.setString(12, "1");//active
            ps.setString(13, uuidAt); //id audittrail
            ps.executeUpdate();
            //insert into Audit Trail
            InsertAuditTrail(uuidAt, uuid, uname, fullName);
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        // Reached only when the insert succeeded, so the payment row is never linked to a
        // missing detail and the old detail is left as it was.
        return uuid;
    }

    private void InsertAuditTrail(String uuid, String parentId, String uname, String fullName) {

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // DATE_FORMAT with '%b %d, %Y %r' is MySQL syntax and stores c_date as text with
        // abbreviated month, day, four-digit year and 12-hour time with AM or PM.
        String query = "INSERT INTO app_fd_vip_audit_trail_subs(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_start_date, c_end_date, c_date, c_activity_name, c_parent_id, c_update_by )"
                + "VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), ?, ?, ?)";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, uuid);
            ps.setString(2, uname); //create by
            ps.setString(3, fullName);//create by name
            ps.setString(4, uname);//modify
            ps.setString(5, fullName);//modify name
            ps.setString(6, "");//start date
            ps.setString(7, "");//end date
            // Each audit row made by this path records the same fixed activity name.
            ps.setString(8, "Insert Subscription");  //activity name
            // The parent id here is the new subscription detail id, linking the audit row back to
            // that detail.
            ps.setString(9, parentId);//subscription_id
            // c_update_by holds the display name, while createdBy and modifiedBy hold the
            // username.
            ps.setString(10, fullName);//update by
            ps.executeUpdate();
        } catch (SQLException ex) {
            // Errors are logged and swallowed, so InsertSubscriptionDetail still returns the new
            // detail id.
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }
    }
}
