package id.co.valroza.dobbs.plugin;

import com.google.zxing.WriterException;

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
 * Web service: answers, as a PNG image, the QR code of the patient registration link of an invite.
 * The link is the one the LinkPatientRegistration hash variable gives for "[id]", and the drawing
 * is QrGen's. An unknown invite id still gives a link, with "-" for each invite field.
 */
public class QRPatientRegistion extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - QR Patient Registration";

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
                if (request.getParameterMap().containsKey("id")) {
                    String idInvite = request.getParameter("id");
                    // The hash variable reads the invite id between the brackets of its key.
                    String link = new LinkPatientRegistration().processHashVariable("[" + idInvite + "]");
                    QrGen.writePng(QrGen.drawQr(link, QrGen.QR_SIZE), response);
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
        } catch (WriterException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

}
