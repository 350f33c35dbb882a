package id.co.valroza.dobbs.plugin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service: the number of chat messages of a user that are not read yet. A message counts when
 * c_is_read is empty or anything other than '1', the value ChatStatusUpdatesDao sets.
 */
public class UnreadMessages extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - Unread Messages";

    @Override
    public Object execute(Map map) {
        return null;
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

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        try {
            if (!workflowUserManager.isCurrentUserAnonymous()) {
                if (request.getParameterMap().containsKey("username")) {
                    String username = request.getParameter("username");
                    DataSource dataSource = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

                    // NULL is neither equal nor unequal to '1', so it is tested on its own.
                    String query = "SELECT COUNT(*) AS total FROM app_fd_vip_message_chat "
                            + "WHERE c_username = ? AND (c_is_read IS NULL OR c_is_read <> '1') ";

                    // On an SQLException the error is logged and nothing is written.
                    try (Connection con = dataSource.getConnection();
                            PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setString(1, username);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                mainObj.put("data", rs.getInt("total"));
                                mainObj.write(response.getWriter());
                            }
                        }
                    } catch (SQLException sqlException) {
                        LogUtil.error(this.getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
                    }
                } else {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                    mainObj.write(response.getWriter());
                }
            } else {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
                mainObj.write(response.getWriter());
            }
        } catch (JSONException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

}
