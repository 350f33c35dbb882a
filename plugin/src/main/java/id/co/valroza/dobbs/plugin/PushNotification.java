/*
 * Sends a push notification to one user's device whenever this workflow plugin runs. execute reads
 * the message and a "sender-recipient" pair from the plugin properties and works out which user is
 * the recipient. It looks up that user's device token through the DAO and fills the model with the
 * configured endpoint, key and message. It then hands the model to sendPushNotificationAndroid,
 * which POSTs a JSON payload and logs the server's reply. Errors are only logged, and execute
 * returns null in every case.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.dao.PushNotificationDao;
import id.co.valroza.dobbs.plugin.model.PushNotificationModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification extends DefaultApplicationPlugin {

    /**
     * Used as the name, the description and the label of the plugin.
     */
    public static String pluginName = "DOBBS - Push Notification";

    @Override
    public Object execute(Map properties) {
        PushNotificationDao pushNotificationDao = new PushNotificationDao();
        PushNotificationModel model = new PushNotificationModel();

        // Each property is read from the plugin's configured settings, whose form is defined by
        // the JSON resource loaded in getPropertyOptions.
        String currentUsername = getPropertyString("username");
        String senderRecipient = getPropertyString("sender_to_recepient");
        String message = getPropertyString("message");
        // The recipient is what remains of the "sender-recipient" pair once the current user and its
        // hyphen are removed from the start or the end of it.
        String usernameRecipient = senderRecipient.replaceFirst(
                "^" + Pattern.quote(currentUsername) + "-|-" + Pattern.quote(currentUsername) + "$", "");
        // Example: pair "alice-bob" with current user "alice" gives "bob", and with "bob" gives "alice".

        model = pushNotificationDao.getDeviceToken(usernameRecipient);
        // A recipient with no device token (never signed in on the app) gets no push.
        if (model.getDeviceToken() == null) {
            return null;
        }
        // Endpoint and key come from the plugin settings, not from the DAO, so the same values are
        // used for every recipient.
        model.setApiUrlFcm(getPropertyString("API_URL_FCM"));
        model.setAuthKeyFcm(getPropertyString("AUTH_KEY_FCM"));
        model.setBody(message);

        // The sender catches failures during the HTTP exchange itself, so only errors raised while
        // opening the connection or building the JSON reach these handlers.
        try {

            sendPushNotificationAndroid(model);
        } catch (IOException ex) {
            LogUtil.error(getClass().getName(), ex, ex.getMessage());
        } catch (JSONException ex) {
            LogUtil.error(getClass().getName(), ex, ex.getMessage());
        }

        // The SUCCESS/FAILURE string returned by the sender is not passed on.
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
        return AppUtil.readPluginResource(getClass().getName(), "/properties/PushNotification.json", null, true, null);
    }

    /**
     * Returns "SUCCESS" once the whole response body has been read, and "FAILURE" if writing or
     * reading throws; setup errors before the exchange propagate to the caller.
     */
    public String sendPushNotificationAndroid(PushNotificationModel model) throws IOException, JSONException {
        String result = "";
        URL uri = new URL(model.getApiUrlFcm());
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Output must be enabled before getOutputStream can send the request body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // The key is sent with a "key=" prefix in the Authorization header.
        conn.setRequestProperty("Authorization", "key=" + model.getAuthKeyFcm());
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        // The token is trimmed so stray whitespace around the stored value is not sent as part of
        // the target.
        json.put("to", model.getDeviceToken().trim());

        JSONObject info = new JSONObject();
        // execute does not set the title or the icon, so both are whatever the DAO put into the
        // model.
        info.put("title", model.getName()); // Notification title
        info.put("body", model.getBody()); // Notification body
        info.put("icon", model.getIcon());
        json.put("notification", info);
        // The data section holds fixed values that are the same for every notification.
        JSONObject data = new JSONObject();
        data.put("id", "Bismillah");
        data.put("name", "Assalamu'alaikum, Andi");
        json.put("data", data);

        try {

            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                wr.write(json.toString());
                wr.flush();
            }

            // For an HTTP error status, getInputStream throws, so the catch below turns it into
            // FAILURE; on success each line of the reply is logged.
            try (BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())))) {
                String output;
                LogUtil.info(getClass().getName(), "Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    LogUtil.info(getClass().getName(), output);
                }
            }
            
            result = "SUCCESS";
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, e.getMessage());
            result = "FAILURE";
        } finally {
            // Runs after both success and failure, so the connection is always released.
            conn.disconnect();
        }
        LogUtil.info(getClass().getName(), "GCM Notification : " + result);
        return result;
    }
}
