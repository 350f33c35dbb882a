/*
 * Turns a configured alert type into stored notification rows and mobile push messages, run as a
 * workflow application plugin. execute reads the alert_type and url properties and asks
 * MobileAlertDao for matching rows: per process for the three approval types, and without a
 * process id for expiring subscriptions and today's appointments. It then builds an English
 * message and stores it with InsertNotification. Only when that insert returns true does
 * PushNotifAndroid look up the user's device token and pass a filled PushNotificationModel to
 * sendPushNotificationAndroid, which POSTs a JSON payload to the configured FCM URL. I/O and JSON
 * failures of the push are logged in PushNotifAndroid rather than passed back to execute.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.dao.MobileAlertDao;
import id.co.valroza.dobbs.plugin.dao.PushNotificationDao;
import id.co.valroza.dobbs.plugin.model.MobileAlertModel;
import id.co.valroza.dobbs.plugin.model.PushNotificationModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin whose whole behaviour is chosen by the alert_type property; getName, getDescription and
 * getLabel share one display string, and getPropertyOptions supplies the designer form.
 */
public class MobileAlertDatalist extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map map) {
        // The assignment is read only by the three approval branches, to find the process whose
        // records describe the new request.
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) map.get("workflowAssignment");
        AppService appservice = (AppService) AppUtil.getApplicationContext().getBean("appService");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");

        LogUtil.info(getClassName(), "====================.. Start Insert ..=====================");
        // Get plugin properties in designer
        String alertType = getPropertyString("alert_type");
        // url is stored with every notification row as given; the push itself is sent to the
        // API_URL_FCM property instead.
        String url = getPropertyString("url");
        MobileAlertDao dao = new MobileAlertDao();
        LogUtil.info(getClassName(), "Alert Type : " + alertType);

        // Alert types are matched case-insensitively; a value matching none of the six branches
        // inserts nothing and sends nothing.
        if ("doctor_appointment_approval".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> drAppointment = new ArrayList<MobileAlertModel>();
            // The DAO is queried with the origin process id returned by AppService rather than the
            // assignment's own process id.
            String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

            drAppointment = dao.getDoctorNewAppointment(processId);
            String idDoctor = "";
            String patientName = "";
            String appType = "";
            String appTime = "";
            String appDate = "";
            // Each row overwrites the previous values, so only the last returned row is used; with
            // no rows the message is built from the empty defaults and the insert still runs with
            // an empty doctor id.
            for (MobileAlertModel x : drAppointment) {
                idDoctor = x.getUser();
                patientName = x.getPatientName();
                appType = x.getAppointmentType();
                appTime = x.getAppointmentTime();
                appDate = x.getAppointmentDate();
            }
            String message = "Patient (" + patientName + ")  has made an appointment with you for " + appDate + " " + appTime + " and waiting your confirmation";
            LogUtil.info(getClassName(), "Message" + message);
            // The push is sent only after the notification row is stored, so a failed insert
            // leaves the user with neither a stored notification nor a push.
            if (dao.InsertNotification(alertType, message, idDoctor, url)) {
                PushNotifAndroid(idDoctor, message);
                LogUtil.info(getClassName(), "..... Insert Doctor New Appointment To Notification Table .....");
            } else {
                LogUtil.info(getClassName(), "..... Failed Insert Doctor New Appointment To Notification Table .....");
            }
        } else if ("doctor_patient_approval".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> drPatientApproval = new ArrayList<MobileAlertModel>();
            String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

            drPatientApproval = dao.getDoctorPatientApproval(processId);
            String user = "";
            String patientName = "";
            // As above, the last row wins, and an empty result still produces one notification
            // with a blank user and patient name.
            for (MobileAlertModel x : drPatientApproval) {
                user = x.getUser();
                patientName = x.getPatientName();
            }
            String message = "Patient (" + patientName + ")  has completed their registration and waiting your confirmation";
            LogUtil.info(getClassName(), "Message" + message);
            if (dao.InsertNotification(alertType, message, user, url)) {
                PushNotifAndroid(user, message);
                LogUtil.info(getClassName(), "..... Insert Doctor Patient Approval To Notification Table .....");
            } else {
                LogUtil.info(getClassName(), "..... Failed Insert Doctor Patient Approval To Notification Table .....");
            }
        } else if ("doctor_subscription_approval".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> drSubscriptionApproval = new ArrayList<MobileAlertModel>();
            String processId = appservice.getOriginProcessId(workflowAssignment.getProcessId());

            drSubscriptionApproval = dao.getDoctorSubscriptionApproval(processId);
            String user = "";
            String patientName = "";
            // Same last-row rule as the two approval branches above.
            for (MobileAlertModel x : drSubscriptionApproval) {
                user = x.getUser();
                patientName = x.getPatientName();
            }
            String message = "Patient (" + patientName + ") has subscribed for your service at DOBBS VIP and is waiting for your approval";
            LogUtil.info(getClassName(), "Message" + message);
            if (dao.InsertNotification(alertType, message, user, url)) {
                PushNotifAndroid(user, message);
                LogUtil.info(getClassName(), "..... Insert Doctor Subscription Approval To Notification Table .....");
            } else {
                LogUtil.info(getClassName(), "..... Failed Insert Doctor Subscription Approval To Notification Table .....");
            }
        } else if ("patient_expiring_subscription".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> pExpSubs = new ArrayList<MobileAlertModel>();

            // Not tied to the process: every returned row gets its own message, insert and push,
            // so an empty result produces no notification at all.
            pExpSubs = dao.getPatientExpiringSubscription();
            String user = "";
            String doctorName = "";
            for (MobileAlertModel x : pExpSubs) {
                user = x.getUser();
                doctorName = x.getDoctorName();
                String message = "Your subscription to Dr " + doctorName + " on the DOBBS VIP application has expired";
                if (dao.InsertNotification(alertType, message, user, url)) {
                    PushNotifAndroid(user, message);
                    LogUtil.info(getClassName(), "..... Insert Patient Expiring Subscription To Notification Table .....");
                } else {
                    LogUtil.info(getClassName(), "..... Failed Insert Patient Expiring Subscription To Notification Table .....");
                }
            }
        } else if ("doctor_upcoming_appointment".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> doctorUpcoming = new ArrayList<MobileAlertModel>();
            doctorUpcoming = dao.getTodayAppointmentDoctor();
            String user = "";
            String patientName = "";
            
            // HH:mm formatting drops seconds and date, so the comparison below works at minute
            // precision.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            for (MobileAlertModel x : doctorUpcoming) {
                try {
                    user = x.getUser();
                    patientName = x.getPatientName();

                    String appTimeTenBack = x.getAppointmentTimeTenMinuteBack();
                    String message = "You have an Appointment with " + patientName + " at" + x.getAppointmentTime();
                    // Notify only when the current minute matches the reminder time
                    Date currTime = new Date();
                    // Formatting the current time and parsing it back puts both values on the same
                    // default day with seconds zeroed; e.g. a run at 14:50:37 becomes 14:50, which
                    // equals a reminder time of "14:50" and triggers the notification, while a run
                    // at 14:51 does not.
                    String currentTime = df.format(currTime);
                    Date currTimeParse = df.parse(currentTime);
                    // A reminder time that does not parse as HH:mm throws ParseException, which is
                    // logged and skips only that row; the loop goes on with the next one.
                    Date appTime = df.parse(appTimeTenBack);
                    if (currTimeParse.equals(appTime)) {
                        if (dao.InsertNotification(alertType, message, user, url)) {
                            PushNotifAndroid(user, message);
                            LogUtil.info(getClassName(), "..... Insert Upcoming Appointment Doctor To Notification Table .....");
                        } else {
                            LogUtil.info(getClassName(), "..... Failed Upcoming Appointment Doctor To Notification Table .....");
                        }
                    }

                } catch (ParseException ex) {
                    Logger.getLogger(MobileAlertDatalist.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else if ("patient_upcoming_appointment".equalsIgnoreCase(alertType)) {
            List<MobileAlertModel> patientUpcoming = new ArrayList<MobileAlertModel>();
            patientUpcoming = dao.getTodayAppointmentPatient();
            String user = "";
            String doctorName = "";
            
            // Same minute-matching logic as the doctor branch, with the doctor's name in the
            // message instead of the patient's.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            for (MobileAlertModel x : patientUpcoming) {

                try {
                    user = x.getUser();
                    doctorName = x.getDoctorName();
                    String appTimeTenBack = x.getAppointmentTimeTenMinuteBack();
                    String message = "You have an Appointment with Dr " + doctorName + " at" + x.getAppointmentTime();
                    // Notify only when the current minute matches the reminder time
                    Date currTime = new Date();
                    String currentTime = df.format(currTime);
                    Date currTimeParse = df.parse(currentTime);
                    Date appTime = df.parse(appTimeTenBack);
                    if (currTimeParse.equals(appTime)) {
                        if (dao.InsertNotification(alertType, message, user, url)) {
                            PushNotifAndroid(user, message);
                            LogUtil.info(getClassName(), "..... Insert Upcoming Appointment Patient To Notification Table ....."); 
                        } else {
                            LogUtil.info(getClassName(), "..... Failed Upcoming Appointment Patient To Notification Table .....");
                        }
                    }
                } catch (ParseException ex) {
                    Logger.getLogger(MobileAlertDatalist.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        LogUtil.info(getClassName(), "====================.. END Insert ..=====================");
        return null;
    }

    @Override
    public String getName() {
        return "DOBBS - Mobile Alert Datalist";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Mobile Alert Datalist";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Mobile Alert Datalist";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {

        // The property form shown in the designer comes from the bundled MobileAlertDatalist.json
        // resource.
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/MobileAlertDatalist.json", null, true, null);
    }

    /**
     * Looks up the user's device record, fills in the FCM endpoint and key from plugin properties
     * plus the message body, then sends; the SUCCESS or FAILURE string returned by the send is
     * discarded.
     */
    public void PushNotifAndroid(String username, String message) {
        PushNotificationDao dao = new PushNotificationDao();
        PushNotificationModel p = new PushNotificationModel();

        // The model returned by the DAO replaces the fresh one, so every field other than the
        // three set below comes from the DAO result.
        p = dao.getDeviceToken(username);
        // A user with no device token (never signed in on the app) gets no push.
        if (p.getDeviceToken() == null) {
            return;
        }
        p.setApiUrlFcm(getPropertyString("API_URL_FCM"));
        p.setAuthKeyFcm(getPropertyString("AUTH_KEY_FCM"));
        p.setBody(message);

        // I/O and JSON errors are logged here so that a failed push never aborts the caller's loop
        // over further rows.
        try {
            sendPushNotificationAndroid(p);
        } catch (IOException e) {
            LogUtil.error(getClass().getName(), e, e.getMessage());
        } catch (JSONException e) {
            LogUtil.error(getClass().getName(), e, e.getMessage());
        }
    }

    /**
     * Returns SUCCESS when the request is written and the whole response is read, and FAILURE when
     * either step throws; errors that occur before the request is written, such as a malformed URL
     * or a JSON error, are thrown to the caller instead.
     */
    public String sendPushNotificationAndroid(PushNotificationModel p) throws IOException, JSONException {

        LogUtil.info(getClass().getName(), "Masuk ");
        LogUtil.info(getClass().getName(), "####################################");
        LogUtil.info(getClass().getName(), "getApiUrlFcm    : " + p.getApiUrlFcm());
        // The auth key is masked so the server key does not appear in the logs.
        LogUtil.info(getClass().getName(), "getAuthKeyFcm   : ****");
        LogUtil.info(getClass().getName(), "getTitle        : " + p.getTitle());
        LogUtil.info(getClass().getName(), "getBody         : " + p.getBody());
        LogUtil.info(getClass().getName(), "getUsername     : " + p.getUsername());
        LogUtil.info(getClass().getName(), "getName         : " + p.getName());
        LogUtil.info(getClass().getName(), "getDeviceToken  : " + p.getDeviceToken());
        LogUtil.info(getClass().getName(), "####################################");

        String result = "";
        URL url = new URL(p.getApiUrlFcm());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestMethod("POST");
        // The key is sent in an Authorization header of the form key=<value>, the server-key
        // format of the legacy FCM HTTP API.
        conn.setRequestProperty("Authorization", "key=" + p.getAuthKeyFcm());
        conn.setRequestProperty("Content-Type", "application/json");

        JSONObject json = new JSONObject();

        // Trimming guards against whitespace stored around the token, which would not match a
        // registered device.
        json.put("to", p.getDeviceToken().trim());
        JSONObject notif = new JSONObject();

        // The notification title is taken from the model's name, not its title field, which is
        // only logged.
        notif.put("title", p.getName());
        notif.put("body", p.getBody());
        notif.put("icon", p.getIcon());
        json.put("notification", notif);

        // The data block carries fixed values, the same for every push.
        JSONObject data = new JSONObject();
        data.put("id", "Bismillah");
        data.put("name", "Assalamu'alaikum, Budi");

        json.put("data", data);

        try {
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                wr.write(json.toString());
                wr.flush();
            }

            // getInputStream throws an IOException for an HTTP error status, which lands in the
            // catch below and yields FAILURE; on success each response line is logged.
            try (BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())))) {
                LogUtil.info(getClass().getName(), "Output from Server .... \n");
                String output;
                while ((output = br.readLine()) != null) {
                    LogUtil.info(getClass().getName(), output);
                }
            }

            result = "SUCCESS";
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, e.getMessage());
            result = "FAILURE";
        } finally {
            // Disconnect runs in every case, including after FAILURE.
            conn.disconnect();
        }
        LogUtil.info(getClass().getName(), "GCM Notification : " + result);
        return result;
    }

}
