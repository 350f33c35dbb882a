/*
 * Joget process tool that reads one staged row from the subscription temp table, keyed by the
 * origin process id, and splits its semicolon-separated subscription ids. For each id it sets the
 * detail row to active with the staged period, type and charges. It then writes an audit-trail row
 * whose generated id is also stored on that detail row. A mail-scheduler workflow is started for
 * an id only when both statements succeed. Each database call opens and closes its own connection
 * from the setupDataSource bean, so an update and its audit insert run on separate connections.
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

import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.UuidGenerator;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.WorkflowProcessResult;
import org.joget.workflow.model.service.WorkflowManager;
import org.springframework.context.ApplicationContext;

/**
 *
 * This plugin updating subscription and audit trail
 *
 */
public class UpdateBulkSubscription extends DefaultApplicationPlugin {

    /**
     * Used as the plugin's name, description and label.
     */
    public static String pluginName = "DOBBS - Update Bulk Subscription";

    @Override
    public Object execute(Map properties) {

        // The workflow engine puts the current assignment into the properties map under this key.
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");

        // The origin process id is the key of the staged temp row read below.
        String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());
        WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        ApplicationContext appContext = AppUtil.getApplicationContext();

        //Get subscription data of the process
        List<Subscription> subs = new ArrayList<Subscription>();
        String createdBy = "";
        String createdByName = "";
        String idSubscription = "";
        String subscriptionType = "";
        String charges = "";
        String startDate = "";
        String endDate = "";
        String displayEndDate = "";
        String idPatient = "";

        // If the query returns several rows, the loop leaves the values of the last one; with no
        // rows every field stays an empty string.
        subs = getSubscriptionData(processId);
        for (Subscription x : subs) {
            createdBy = x.getCreatedBy();
            createdByName = x.getCreatedByName();
            idSubscription = x.getSubsID();
            subscriptionType = x.getSubscriptionType();
            charges = x.getCharges();
            startDate = x.getStartDate();
            endDate = x.getEndDate();
            displayEndDate = x.getDisplayDate();
            idPatient = x.getIdPatient();
        }

        // For example "a;b;c" gives three ids handled in turn, and a value with no ';' gives a
        // single id.
        String[] arrOfSplitId = idSubscription.split(";");

        LogUtil.info(getClassName(), "================ START UPDATE BULK SUBSCRIPTION =================");
        LogUtil.info(getClassName(), "ID PATIENT : " + idPatient);

        for (String id_subs : arrOfSplitId) {
            // Each id is handled on its own connection. A failure for one id is logged and that id
            // is skipped, with no scheduler process; the loop goes on with the next id.
            if (!UpdateSubscriptionActive(startDate, endDate, displayEndDate, subscriptionType, charges, id_subs, createdBy, createdByName)) {
                continue;
            }
            // Reached only when both the detail update and the audit insert succeeded for this id.
            LogUtil.info(getClassName(), "UPDATE : " + id_subs);
            // start the email scheduler process for this subscription
            WorkflowVariable wf = new WorkflowVariable();

            wf.setIdDoctor(createdBy);
            wf.setId(id_subs);
            // The scheduler process receives this value as its "type" variable, and the other
            // fields set here become its other variables.
            wf.setType("update_subscription");
            wf.setSubsType(subscriptionType);
            wf.setStartDate(startDate);
            wf.setEndDate(endDate);

            StartProcess(wm, appContext, wf);
        }

        LogUtil.info(getClassName(), "================ END UPDATE BULK SUBSCRIPTION =================");

        return null;
    }

    /**
     * Marks the detail row as active with the new period, type and charges, and links it to a new
     * audit row. Returns false if the update or the audit insert failed.
     */
    public boolean UpdateSubscriptionActive(String startDate, String endDate, String displayEndDate, String subsType, String charges, String id, String createdBy, String createdByName) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The same generated id becomes the audit row's primary key and the c_id_audit_trail value
        // on the detail row, which ties the two together.
        String uuid = UuidGenerator.getInstance().getUuid();

        // All values are bound as strings, so dates and charges are stored in whatever text form
        // the temp table held.
        final String query = " UPDATE app_fd_vip_subscription_det "
                + " SET c_active = '1',"
                + " c_status = 'active', "
                + " c_start_date = ?,"
                + " c_end_date = ?,"
                + " c_display_end_date = ?,"
                + " c_subscription_type = ?,"
                + " c_charges = ?,"
                + " c_id_audit_trail = ? "
                + " WHERE id = ? ";

        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(query);) {
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            ps.setString(3, displayEndDate);
            ps.setString(4, subsType);
            ps.setString(5, charges);
            ps.setString(6, uuid);
            ps.setString(7, id);

            // The affected-row count is not checked: an id that matches no detail row still goes
            // on to the audit insert.
            ps.executeUpdate();

            // The audit insert's result becomes this method's result; if the update throws, no
            // audit row is attempted and the catch returns false.
            return InsertAuditTrail(uuid, id, startDate, endDate, createdBy, createdByName);
        } catch (Exception e) {
            // Errors are logged, and false tells the caller that this id failed.
            LogUtil.error(getClassName(), e, e.getMessage());
        }
        return false;
    }

    /**
     * Writes one audit row with the same user as creator and modifier and a fixed activity name.
     * It returns true only when the insert completes without an SQLException.
     */
    private boolean InsertAuditTrail(String uuid, String parentId, String startDate, String endDate, String uname, String fullName) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // MySQL fills the timestamps with NOW() and c_date with DATE_FORMAT text made of the
        // abbreviated month, the day, the year and a 12-hour time with AM or PM.
        String query = "INSERT INTO app_fd_vip_audit_trail_subs("
                + "id,dateCreated,dateModified, "
                + "createdBy, createdByName, modifiedBy, modifiedByName, "
                + "c_start_date, c_end_date, c_date, "
                + "c_activity_name, c_parent_id, c_update_by "
                + ")"
                + "VALUES("
                + "?, NOW(),NOW(), "
                + "?, ?, ?, ?, "
                + "?, ?, DATE_FORMAT(NOW(), '%b %d, %Y %r'), "
                + "?, ?, ?"
                + ")";
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, uuid);
            ps.setString(2, uname);
            ps.setString(3, fullName);
            ps.setString(4, uname);
            ps.setString(5, fullName);
            ps.setString(6, startDate);
            ps.setString(7, endDate);
            ps.setString(8, "Update Subscription (Bulk)");
            ps.setString(9, parentId);
            // c_update_by receives the full name, not the login passed as uname.
            ps.setString(10, fullName);
            ps.executeUpdate();
            return true;
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Maps each temp row whose id equals processId into a Subscription. On an SQL error it logs
     * and returns whatever rows were collected so far, so callers get an empty list rather than
     * null when nothing was read.
     */
    public List<Subscription> getSubscriptionData(String processId) {
        List<Subscription> subs = new ArrayList<Subscription>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT createdBy, createdByName, c_id_subscription,  c_subscription_type, c_charges, c_start_date, c_end_date,  c_display_end_date, c_id_patient  FROM app_fd_vip_subscription_tmp  " 
                + " WHERE id = ? ";

        try (Connection con = ds.getConnection(); PreparedStatement st = con.prepareStatement(query)) {
            st.setString(1, processId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Subscription subscription = new Subscription();

                    subscription.setCreatedBy(rs.getString("createdBy"));
                    subscription.setCreatedByName(rs.getString("createdByName"));
                    subscription.setSubsID(rs.getString("c_id_subscription"));
                    subscription.setSubscriptionType(rs.getString("c_subscription_type"));
                    subscription.setCharges(rs.getString("c_charges"));
                    subscription.setStartDate(rs.getString("c_start_date"));
                    subscription.setEndDate(rs.getString("c_end_date"));
                    subscription.setDisplayDate(rs.getString("c_display_end_date"));
                    subscription.setIdPatient(rs.getString("c_id_patient"));

                    subs.add(subscription);
                }
            } catch (SQLException sqlError) {
                LogUtil.error(this.getClass().getName(), sqlError, "Error : " + sqlError.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return subs;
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
        return null;
    }

    /**
     * Looks up the workflow manager from the application context, passes the subscription fields
     * as process variables and starts the scheduler process. It returns the new instance id, or
     * null when no result comes back.
     */
    private String StartProcess(WorkflowManager wm, ApplicationContext appContext, WorkflowVariable wf) {
        appContext = AppUtil.getApplicationContext();
        wm = (WorkflowManager) appContext.getBean("workflowManager");

        Map<String, String> variables = new HashMap<>();
        // Pass a workflow variable
        variables.put("type", wf.getType());
        variables.put("id_doctor", wf.getIdDoctor());
        variables.put("id", wf.getId());
        variables.put("start_date", wf.getStartDate());
        variables.put("end_date", wf.getEndDate());
        variables.put("subscription_type", wf.getSubsType());

        // The id has the form app#version#processDefinition, and "latest" starts the newest
        // version of sendEmailScheduler in the dobbsvip app.
        WorkflowProcessResult wpr = wm.processStart("dobbsvip#latest#sendEmailScheduler", variables);

        if (wpr != null) {
            String processId = wpr.getProcess().getInstanceId();

            if (processId != null) {
                return processId;
            }
        }

        return null;
    }

}
