package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.dao.ChatStatusUpdatesDao;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service: marks the chat messages between a sender and a recipient as read, when the
 * recipient is the signed-in user. The status is the DAO's result, so it is false both when
 * nothing changed and when the update failed; it is false without an update for another recipient.
 */
public class ChatStatusUpdates extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - Chat Status Updates";
    ChatStatusUpdatesDao dao = new ChatStatusUpdatesDao();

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
                if (request.getParameterMap().containsKey("sender_username") && request.getParameterMap().containsKey("recipient_username")) {
                    String senderUsername = request.getParameter("sender_username");
                    String recipientUsername = request.getParameter("recipient_username");
                    mainObj.put("status", recipientUsername.equalsIgnoreCase(workflowUserManager.getCurrentUsername())
                            && dao.UpdateStatusIsReaded(senderUsername, recipientUsername));
                } else {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                }
            } else {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
            }
            mainObj.write(response.getWriter());
        } catch (JSONException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

}
