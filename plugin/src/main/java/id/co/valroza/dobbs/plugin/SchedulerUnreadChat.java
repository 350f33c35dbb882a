package id.co.valroza.dobbs.plugin;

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
import org.joget.workflow.model.WorkflowProcessResult;
import org.joget.workflow.model.service.WorkflowManager;

/**
 * Scheduled plugin: for each user with unread chat messages, it starts one sendEmailScheduler
 * process of type "unread_chat". Nothing marks a message as notified, so each run sends the
 * emails again until the messages are read.
 */
public class SchedulerUnreadChat extends DefaultApplicationPlugin {

    public static String pluginName = "DOBBS - Unread Chat Reminders";

    @Override
    public Object execute(Map map) {
        // A query failure yields an empty list, so the loop sends nothing.
        List<String> users = getUnreadChatUsers();
        for (String username : users) {
            this.StartProcess(username);
            LogUtil.info(getClass().getName(), "==============:: Send Email Unread Chat ::===============");
            LogUtil.info(getClass().getName(), "Username          : " + username);
            LogUtil.info(getClass().getName(), "==============:: ===================== ::===============");
        }
        return null;
    }

    /**
     * Reads the users having chat messages not yet read, counted as UnreadMessages counts them:
     * c_is_read empty or other than '1'. Rows without a username belong to no user and are skipped.
     */
    public List<String> getUnreadChatUsers() {
        List<String> users = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "SELECT DISTINCT c_username FROM app_fd_vip_message_chat "
                + "WHERE c_username <> '' AND (c_is_read IS NULL OR c_is_read <> '1') ";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                users.add(rs.getString("c_username"));
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return users;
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
        return "";
    }

    /**
     * Starts the email process with the username as "id". Returns the new instance id, or null
     * when the start gives no result.
     */
    private String StartProcess(String username) {
        WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");

        Map<String, String> variables = new HashMap<>();
        variables.put("type", "unread_chat");
        variables.put("id", username);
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
