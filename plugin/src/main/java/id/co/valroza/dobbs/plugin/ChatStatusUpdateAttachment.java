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
 * Web service: marks one attachment message as read by its id. The status is the DAO's result, so
 * it is false for an unknown id, for a message that is not an attachment, and on an SQL error.
 */
public class ChatStatusUpdateAttachment extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - Chat Status Update Attachment";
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
                if (request.getParameterMap().containsKey("id_message")) {
                    String idMessage = request.getParameter("id_message");
                    mainObj.put("status", dao.UpdateStatusAttachmentIsReaded(idMessage));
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
