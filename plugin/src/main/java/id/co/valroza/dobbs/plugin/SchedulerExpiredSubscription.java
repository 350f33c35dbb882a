/*
 * Runs two passes over subscription detail rows each time it executes. The first pass takes rows
 * whose end date has passed and marks each one Expired through UpdateStatusSubscriptionExpired.
 * Only when that update changes a row does it start a workflow of type "expired". The second pass
 * takes rows ending exactly two days from today and starts a "reminder" workflow without changing
 * any data. Both passes share StartProcess, which maps a WorkflowVariable onto process variables
 * and starts the process.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Subscription;
import id.co.valroza.dobbs.plugin.model.WorkflowVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowProcessResult;
import org.joget.workflow.model.service.WorkflowManager;
import org.springframework.context.ApplicationContext;

public class SchedulerExpiredSubscription extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {
        //GET ALL WORKFLOW MANAGER
        final PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        final WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        ApplicationContext appContext = AppUtil.getApplicationContext();

        //GET LIST EXPIRED SUBSCRIPTION    
        List<Subscription> expSubscription = new ArrayList<>();
        // A query failure yields an empty or partial list, so the loop simply processes fewer
        // rows.
        expSubscription = getExpiredSubscription();
        for (Subscription x : expSubscription) {
            WorkflowVariable wf = new WorkflowVariable();
            wf.setId(x.getId());
            wf.setIdPatient(x.getIdPatient());
            wf.setIdDoctor(x.getIdDoctor());
            // Dates are passed on as the strings read from the database, without parsing.
            wf.setStartDate(x.getStartDate());
            wf.setEndDate(x.getEndDate());
            wf.setType("expired");
            // The subscription-type slot gets c_type from the master table, while the log below
            // prints c_subscription_type, the master row's id.
            wf.setSubsType(x.getType());
            // The update runs first because it takes the row out of later expiry queries; if it
            // changes nothing or fails, no email is sent and the row is picked up again next run.
            boolean status = UpdateStatusSubscriptionExpired(x.getId());

            if (status) {
                this.StartProcess(wm, appContext, wf);
                LogUtil.info(getClass().getName(), "==============:: Update Status Expired ::===============");
                LogUtil.info(getClass().getName(), "ID Patient        : " + x.getIdPatient());
                LogUtil.info(getClass().getName(), "Subscription Type : " + x.getSubscriptionType());
                LogUtil.info(getClass().getName(), "Start Date        : " + x.getStartDate());
                LogUtil.info(getClass().getName(), "End Date          : " + x.getEndDate());
                LogUtil.info(getClass().getName(), "ID Doctor         : " + x.getIdDoctor());
                LogUtil.info(getClass().getName(), "==============:: ===================== ::===============");
            }
        }

        //GET LIST SUBSCRIPTION 2 DAYS BEFORE EXPIRED
        List<Subscription> reminderSubs = new ArrayList<>();
        // This pass runs even if the expiry pass found nothing or failed.
        reminderSubs = getExpiredNotif();
        for (Subscription x : reminderSubs) {
            WorkflowVariable reminderWf = new WorkflowVariable();
            reminderWf.setId(x.getId());
            reminderWf.setIdPatient(x.getIdPatient());
            reminderWf.setIdDoctor(x.getIdDoctor());
            reminderWf.setStartDate(x.getStartDate());
            reminderWf.setEndDate(x.getEndDate());
            reminderWf.setType("reminder");
            reminderWf.setSubsType(x.getType());
            // The reminder does not change any data, so running more than once on the same day
            // sends the reminder again.
            this.StartProcess(wm, appContext, reminderWf);
            LogUtil.info(getClass().getName(), "==============:: Reminder Expired 2 days before ::===============");
            LogUtil.info(getClass().getName(), "ID Patient        : " + x.getIdPatient());
            LogUtil.info(getClass().getName(), "Subscription Type : " + x.getSubscriptionType());
            LogUtil.info(getClass().getName(), "Start Date        : " + x.getStartDate());
            LogUtil.info(getClass().getName(), "End Date          : " + x.getEndDate());
            LogUtil.info(getClass().getName(), "ID Doctor         : " + x.getIdDoctor());
            LogUtil.info(getClass().getName(), "==============:: ===================== ::===============");
        }

        return null;
    }

    /**
     * Joins each detail row c to its header a, for patient and doctor, and to the master row b,
     * for c_type. The returned id is the detail row's id, which UpdateStatusSubscriptionExpired
     * uses. An SQLException is logged and the rows read so far are returned.
     */
    public List<Subscription> getExpiredSubscription() {
        List<Subscription> subs = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // A detail that ended yesterday or today matches, while one ending tomorrow does not.
        // Blank end dates stored as empty strings are excluded, and only rows still active ('1')
        // with status Active or Trial qualify.
        String query = "SELECT c.id, a.c_id_patient, c.c_subscription_type,  c.c_start_date, c.c_end_date, a.c_id_doctor, b.c_type  "
                + "FROM app_fd_vip_subscription a  "
                + "JOIN app_fd_vip_subscription_det c ON a.id = c.c_parent_id  "
                + "JOIN app_fd_vip_mst_subscription b ON c.c_subscription_type = b.id  "
                + "WHERE c.c_active='1' AND c.c_end_date <= CURDATE() AND c.c_end_date <> ''  "
                + "AND (c.c_status = 'Active' OR c.c_status = 'Trial')  ";

        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Subscription subscription = new Subscription();
                subscription.setId(rs.getString("id"));
                subscription.setIdPatient(rs.getString("c_id_patient"));
                subscription.setSubscriptionType(rs.getString("c_subscription_type"));
                subscription.setStartDate(rs.getString("c_start_date"));
                subscription.setEndDate(rs.getString("c_end_date"));
                subscription.setIdDoctor(rs.getString("c_id_doctor"));
                subscription.setType(rs.getString("c_type"));

                subs.add(subscription);
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return subs;
    }

    /**
     * Uses the same joins and columns as getExpiredSubscription, but selects rows whose end date
     * is exactly two days after the database's current date; c_active is not checked.
     */
    public List<Subscription> getExpiredNotif() {
        List<Subscription> subs = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // DATE_SUB(end, 2 days) = CURDATE() means a run on day D matches end date D+2 only, not
        // D+1 or D+3.
        String query = "SELECT c.id, a.c_id_patient, c.c_subscription_type,  c.c_start_date, c.c_end_date, a.c_id_doctor, b.c_type  "
                + " FROM app_fd_vip_subscription a  "
                + "JOIN app_fd_vip_subscription_det c ON a.id = c.c_parent_id  "
                + "JOIN app_fd_vip_mst_subscription b ON c.c_subscription_type = b.id  "
                + "WHERE CURDATE() = DATE_SUB(c.c_end_date, INTERVAL 2 DAY)  "
                + "AND c.c_end_date <> ''  "
                + "AND (c.c_status = 'Active' OR c.c_status = 'Trial')";

        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Subscription subscription = new Subscription();
                subscription.setId(rs.getString("id"));
                subscription.setIdPatient(rs.getString("c_id_patient"));
                subscription.setSubscriptionType(rs.getString("c_subscription_type"));
                subscription.setStartDate(rs.getString("c_start_date"));
                subscription.setEndDate(rs.getString("c_end_date"));
                subscription.setIdDoctor(rs.getString("c_id_doctor"));
                subscription.setType(rs.getString("c_type"));

                subs.add(subscription);
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return subs;
    }

    /**
     * Marks one detail row Expired and sets c_active to '2', which takes it out of the expiry
     * query. Returns true only when at least one row was updated; it returns false for an unknown
     * id or after a logged SQLException.
     */
    public boolean UpdateStatusSubscriptionExpired(String id) {
        boolean result = false;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "UPDATE app_fd_vip_subscription_det SET c_status = 'Expired', c_active = '2' WHERE id = ?  ";

        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            // The id is bound as a parameter rather than concatenated into the SQL text.
            ps.setString(1, id);
            int rows = ps.executeUpdate();
            if (rows > 0) {
                result = true;
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return result;
    }

    @Override
    public String getName() {
        return "DOBBS - Expired Subscription";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Expired Subscription (Update Status Expired & Send Email Reminder)";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Expired Subscription";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null means the plugin has no configurable properties.
        return null;
    }

    /**
     * Same as the process starter for appointment reminders, plus start_date and end_date. The
     * process id "dobbsvip#latest#sendEmailScheduler" selects the app, its latest version and the
     * process definition.
     */
    private String StartProcess(WorkflowManager wm, ApplicationContext appContext, WorkflowVariable wf) {

        // The wm and appContext arguments are replaced here by a fresh lookup from the application
        // context.
        appContext = AppUtil.getApplicationContext();
        wm = (WorkflowManager) appContext.getBean("workflowManager");

        Map<String, String> variables = new HashMap<>();
        variables.put("type", wf.getType());
        variables.put("id", wf.getId());
        variables.put("id_patient", wf.getIdPatient());
        variables.put("start_date", wf.getStartDate());
        variables.put("end_date", wf.getEndDate());
        variables.put("id_doctor", wf.getIdDoctor());
        variables.put("subscription_type", wf.getSubsType());
        WorkflowProcessResult wpr = wm.processStart("dobbsvip#latest#sendEmailScheduler", variables);

        // Returns the new instance id, or null when no result comes back; both callers ignore the
        // returned value.
        if (wpr != null) {
            String processId = wpr.getProcess().getInstanceId();
            if (processId != null) {
                return processId;
            }
        }

        return null;
    }

}
