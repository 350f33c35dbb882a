/*
 * Runs the plugin's alert, push and scheduler tools through PluginHost against seeded form tables,
 * then checks the rows and pushes they leave behind. Each test seeds rows with the small builders
 * below, calls PluginHost.runTool with a class under P, a property map, a process id and an
 * activity id, and reads back app_fd_vip_notification, host_push or the wf_process tables. Push
 * properties point the FCM URL at a local endpoint on port, so each accepted push lands in
 * host_push. Dates are built relative to today, so the expected values move with the clock.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.joget.host.HostSettings;
import org.joget.host.PluginHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J21, J25-J28, J33: alerts and pushes, and the scheduled tools that start sendEmailScheduler processes. */
class SchedulersAndAlertsTest extends HostTestSupport {

    /**
     * Package prefix joined to a simple class name to form the tool class that runTool loads.
     */
    private static final String P = "id.co.valroza.dobbs.plugin.";
    /**
     * Process definition that processes() requires of every started process row.
     */
    private static final String SEND_EMAIL = "dobbsvip#latest#sendEmailScheduler";
    /**
     * Title every accepted push in these tests must carry.
     */
    private static final String TITLE = "DOBBS VIP Platform";

    /**
     * ISO date relative to today, so day(-1) is yesterday as yyyy-MM-dd, the same text form the
     * tables store.
     */
    private static String day(int plusDays) {
        return LocalDate.now().plusDays(plusDays).toString();
    }

    /** HH:mm ten minutes from now; waits out the end of a minute so the tool runs in the same minute. */
    private static String tenMinutesAhead() throws InterruptedException {
        // Near the end of a minute the tool's own clock could tick into the next minute after this
        // value is made, so the two ten-minute targets would differ.
        if (LocalTime.now().getSecond() >= 50) {
            // At second 55 this sleeps (61 - 55) = 6 seconds, which lands on second 1 of the next
            // minute and leaves most of that minute for the test.
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        }
        return LocalTime.now().plusMinutes(10).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static Map<String, String> pushProperties(String key) {
        // Returns a mutable map, since callers add alert and push properties to it.
        return map("API_URL_FCM", "http://127.0.0.1:" + port + "/fcm/send", "AUTH_KEY_FCM", key);
    }

    private static Map<String, String> alert(String type) {
        // The key from HostSettings is the one the endpoint accepts; refusedPushThrowsNothing
        // swaps in "wrong-key" to get a refusal.
        Map<String, String> props = pushProperties(HostSettings.get("dobbs.push.key"));
        props.put("alert_type", type);
        props.put("url", "/jw/web/userview/dobbsvip/home");
        return props;
    }

    /** Doctor dr_lim (token tok-dr) and patient pat_ana (token tok-pat, registration REG1). */
    private static void doctorAndPatient() throws SQLException {
        // Arguments after the table name are column and value pairs.
        insert("app_fd_vip_doctor_reg", "id", "DR1", "c_username", "dr_lim", "c_name", "Lim", "c_device_token", "tok-dr");
        // The patient token is padded with spaces, yet every test expects "tok-pat" in host_push,
        // so the token must be trimmed before the push.
        insert("app_fd_vip_patient_reg", "id", "REG1", "c_username", "pat_ana", "c_full_name", "Ana Tan",
                "c_id_doctor", "dr_lim", "c_device_token", " tok-pat ");
    }

    private static void appointment(String id, String date, String time, String status) throws SQLException {
        insert("app_fd_vip_appointment", "id", id, "c_id_doctor", "dr_lim", "c_patient_username", "pat_ana",
                "c_patient_name", "Ana Tan", "c_appointment_type", "Visit", "c_appointment_date", date,
                "c_appointment_time", time, "c_status_appointment", status);
    }

    /** Subscription SUB1 of pat_ana with dr_lim, master M1 (type "Premium"), and one detail. */
    private static void subscriptionDetail(String id, String end, String active, String status) throws SQLException {
        // The guard lets one test call this for several details without inserting SUB1 and M1
        // twice under the same id.
        if (value("SELECT id FROM app_fd_vip_subscription WHERE id = 'SUB1'") == null) {
            insert("app_fd_vip_subscription", "id", "SUB1", "c_id_patient", "pat_ana", "c_id_doctor", "dr_lim");
            insert("app_fd_vip_mst_subscription", "id", "M1", "c_type", "Premium");
        }
        // The detail's type holds the master id M1, while process variables carry the master's
        // c_type "Premium", so the tool must resolve it through the master table.
        insert("app_fd_vip_subscription_det", "id", id, "c_parent_id", "SUB1", "c_subscription_type", "M1",
                "c_start_date", day(-30), "c_end_date", end, "c_active", active, "c_status", status);
    }

    private static List<Map<String, String>> notifications() throws SQLException {
        // Ordering by c_user gives dr_lim before pat_ana, which the list assertions rely on.
        return query("SELECT c_notification_type, c_message, c_user, c_url, createdBy FROM app_fd_vip_notification ORDER BY c_user");
    }

    private static List<Map<String, String>> pushes() throws SQLException {
        // Ordering by id keeps pushes in the order they were sent.
        return query("SELECT device_token, title, body FROM host_push ORDER BY id");
    }

    /** The variables of each started process, by type then id; every process must be sendEmailScheduler. */
    private static List<Map<String, String>> processes() throws SQLException {
        // LinkedHashMap groups the joined rows by process id; the LEFT JOIN still yields a row for
        // a process with no variables, which then maps to an empty TreeMap.
        Map<String, Map<String, String>> byProcess = new LinkedHashMap<>();
        for (Map<String, String> row : query("SELECT p.id, p.processDefId, v.name, v.value FROM wf_process p "
                + "LEFT JOIN wf_process_variable v ON v.processId = p.id")) {
            // Checked on every joined row, so a process of any other definition fails the test.
            assertEquals(SEND_EMAIL, row.get("processDefId"));
            Map<String, String> vars = byProcess.computeIfAbsent(row.get("id"), k -> new TreeMap<>());
            if (row.get("name") != null) {
                // TreeMap keeps variable names sorted, so whole maps compare equal whatever order
                // the variables were written in.
                vars.put(row.get("name"), row.get("value"));
            }
        }
        List<Map<String, String>> list = new ArrayList<>(byProcess.values());
        // Sorting on "type|id", for example "expired|DET1" before "reminder|DET2", makes the order
        // independent of process ids.
        list.sort(Comparator.comparing(v -> v.get("type") + "|" + v.get("id")));
        return list;
    }

    // J21: each alert type stores its notification and pushes it to the recipient's device token.
    @ParameterizedTest
    @ValueSource(strings = {"doctor_appointment_approval", "doctor_patient_approval", "doctor_subscription_approval",
        "patient_expiring_subscription", "doctor_upcoming_appointment", "patient_upcoming_appointment"})
    void mobileAlertStoresNotificationAndPushesToRecipient(String type) throws Exception {
        doctorAndPatient();
        String time = tenMinutesAhead();
        appointment("APT1", day(0), time, "Approved");
        insert("app_fd_vip_patient_subs", "id", "PSUB1", "c_id_doctor", "dr_lim", "c_patient_name", "Ana Tan");
        subscriptionDetail("DET1", day(-1), "1", "Active");
        // The approval message shows the date as dd/MM/yyyy, not the ISO form stored in the
        // appointment row.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Each entry is {record id passed to runTool, recipient username, expected message}; the
        // loop alerts get "P0" because they pick their own rows, and the texts must match exactly,
        // spacing included.
        Map<String, String[]> cases = Map.of(
                "doctor_appointment_approval", new String[]{"APT1", "dr_lim", "Patient (Ana Tan)  has made an appointment with you for "
                    + today + " " + time + " and waiting your confirmation"},
                "doctor_patient_approval", new String[]{"REG1", "dr_lim",
                    "Patient (Ana Tan)  has completed their registration and waiting your confirmation"},
                "doctor_subscription_approval", new String[]{"PSUB1", "dr_lim",
                    "Patient (Ana Tan) has subscribed for your service at DOBBS VIP and is waiting for your approval"},
                "patient_expiring_subscription", new String[]{"P0", "pat_ana",
                    "Your subscription to Dr Lim on the DOBBS VIP application has expired"},
                "doctor_upcoming_appointment", new String[]{"P0", "dr_lim", "You have an Appointment with Ana Tan at" + time},
                "patient_upcoming_appointment", new String[]{"P0", "pat_ana", "You have an Appointment with Dr Lim at" + time});
        String[] c = cases.get(type);

        // runTool returning null is part of the expected outcome for every alert type.
        assertNull(PluginHost.runTool(P + "MobileAlertDatalist", alert(type), c[0], "A1"));

        // The recipient also appears as createdBy, and the url property is copied into c_url.
        assertEquals(List.of(map("c_notification_type", type, "c_message", c[2], "c_user", c[1],
                "c_url", "/jw/web/userview/dobbsvip/home", "createdBy", c[1])), notifications());
        // The push goes to whichever token belongs to the recipient in c[1].
        assertEquals(List.of(map("device_token", c[1].equals("dr_lim") ? "tok-dr" : "tok-pat", "title", TITLE, "body", c[2])),
                pushes());
    }

    // J21 rules: upcoming alerts only for approved appointments today whose time is ten minutes from now;
    // the expiring alert only for details that ended yesterday.
    @Test
    void mobileAlertPicksOnlyDueRows() throws Exception {
        doctorAndPatient();
        String time = tenMinutesAhead();
        appointment("APT1", day(0), time, "Approved");
        // Thirty minutes ahead, so not due; APT3 is due but Pending and APT4 is tomorrow, which
        // leaves only APT1.
        appointment("APT2", day(0), LocalTime.now().plusMinutes(30).format(DateTimeFormatter.ofPattern("HH:mm")), "Approved");
        appointment("APT3", day(0), time, "Pending");
        appointment("APT4", day(1), time, "Approved");
        // Only DET1 ended yesterday; DET2 ends today and DET3 ended two days ago, so neither
        // should trigger the expiring alert.
        subscriptionDetail("DET1", day(-1), "1", "Active");
        subscriptionDetail("DET2", day(0), "1", "Active");
        subscriptionDetail("DET3", day(-2), "1", "Active");

        PluginHost.runTool(P + "MobileAlertDatalist", alert("doctor_upcoming_appointment"), "P0", "A1");
        PluginHost.runTool(P + "MobileAlertDatalist", alert("patient_expiring_subscription"), "P0", "A1");

        assertEquals(List.of("You have an Appointment with Ana Tan at" + time,
                "Your subscription to Dr Lim on the DOBBS VIP application has expired"),
                notifications().stream().map(n -> n.get("c_message")).collect(Collectors.toList()));
        // Pushes are in sending order: the doctor alert runs first, then the patient alert.
        assertEquals(List.of("tok-dr", "tok-pat"), pushes().stream().map(p -> p.get("device_token")).collect(Collectors.toList()));
    }

    // J25: the push goes to the device token of the other party of the sender-recipient pair.
    @Test
    void pushNotificationGoesToTheOtherParty() throws Exception {
        doctorAndPatient();
        Map<String, String> props = pushProperties(HostSettings.get("dobbs.push.key"));
        // The sender pat_ana is removed from the pair "dr_lim-pat_ana", which leaves dr_lim as the
        // push target.
        props.putAll(map("username", "pat_ana", "sender_to_recepient", "dr_lim-pat_ana", "message", "New chat message"));

        assertNull(PluginHost.runTool(P + "PushNotification", props, "P1", "A1"));

        assertEquals(List.of(map("device_token", "tok-dr", "title", TITLE, "body", "New chat message")), pushes());
    }

    // J25: the other party is still found when one username contains the other, or contains a hyphen.
    @Test
    void pushNotificationFindsTheOtherPartyOfOverlappingOrHyphenatedNames() throws Exception {
        insert("app_fd_vip_doctor_reg", "id", "DR2", "c_username", "dr.ana", "c_device_token", "tok-dr-ana");
        insert("app_fd_vip_patient_reg", "id", "REG2", "c_username", "ana", "c_device_token", "tok-ana");
        insert("app_fd_vip_patient_reg", "id", "REG3", "c_username", "siti-rahma", "c_device_token", "tok-siti");
        Map<String, String> props = pushProperties(HostSettings.get("dobbs.push.key"));
        props.put("message", "Hi");
        // Case one: removing "ana" inside "dr.ana-ana" by plain text replacement would also cut
        // the doctor's name. Case two: splitting "dr.ana-siti-rahma" on every hyphen would lose
        // "siti-rahma". Both must still resolve to the other full username.
        for (String[] c : new String[][]{{"ana", "dr.ana-ana"}, {"dr.ana", "dr.ana-siti-rahma"}}) {
            // putAll overwrites username and pair on the shared map each round, while message
            // stays "Hi".
            props.putAll(map("username", c[0], "sender_to_recepient", c[1]));
            PluginHost.runTool(P + "PushNotification", props, "P1", "A1");
        }

        assertEquals(List.of("tok-dr-ana", "tok-siti"), pushes().stream().map(p -> p.get("device_token")).collect(Collectors.toList()));
    }

    // J25, J21 error path: a push refused with 401 throws nothing and is not recorded; the alert's notification row stays.
    @Test
    void refusedPushThrowsNothing() throws Exception {
        doctorAndPatient();
        Map<String, String> props = pushProperties("wrong-key");
        props.putAll(map("username", "dr_lim", "sender_to_recepient", "dr_lim-pat_ana", "message", "Hi"));
        Map<String, String> alert = alert("doctor_patient_approval");
        // The alert gets the same refused key, so both tools meet the error path.
        alert.put("AUTH_KEY_FCM", "wrong-key");

        assertDoesNotThrow(() -> PluginHost.runTool(P + "PushNotification", props, "P1", "A1"));
        assertDoesNotThrow(() -> PluginHost.runTool(P + "MobileAlertDatalist", alert, "REG1", "A1"));

        // An empty host_push shows that a refused push leaves no row.
        assertEquals(List.of(), pushes());
        // The notification row is written even though its push failed.
        assertEquals(1, notifications().size());
    }

    // J21, J25 error path: a recipient with no device token gets no push and throws nothing; the other rows
    // of a loop alert still get their notification and push.
    @Test
    void recipientWithoutDeviceTokenGetsNoPush() throws Exception {
        doctorAndPatient();
        // pat_bob has no c_device_token, so neither tool can find a token for him.
        insert("app_fd_vip_patient_reg", "id", "REG2", "c_username", "pat_bob", "c_full_name", "Bob");
        subscriptionDetail("DET1", day(-1), "1", "Active");
        insert("app_fd_vip_subscription", "id", "SUB2", "c_id_patient", "pat_bob", "c_id_doctor", "dr_lim");
        // DET2 reuses SUB1's master M1 and ends yesterday like DET1, so the expiring alert loops
        // over two recipients.
        insert("app_fd_vip_subscription_det", "id", "DET2", "c_parent_id", "SUB2", "c_subscription_type", "M1",
                "c_end_date", day(-1), "c_active", "1", "c_status", "Active");
        Map<String, String> props = pushProperties(HostSettings.get("dobbs.push.key"));
        props.putAll(map("username", "dr_lim", "sender_to_recepient", "dr_lim-pat_bob", "message", "Hi"));

        assertDoesNotThrow(() -> PluginHost.runTool(P + "PushNotification", props, "P1", "A1"));
        assertDoesNotThrow(() -> PluginHost.runTool(P + "MobileAlertDatalist", alert("patient_expiring_subscription"), "P0", "A1"));

        // Both patients get a notification row even though only one can be pushed.
        assertEquals(List.of("pat_ana", "pat_bob"), notifications().stream().map(n -> n.get("c_user")).collect(Collectors.toList()));
        assertEquals(List.of("tok-pat"), pushes().stream().map(p -> p.get("device_token")).collect(Collectors.toList()));
    }

    // J26: one appointment_reminder process per approved appointment today; pending and other days are skipped.
    @Test
    void appointmentRemindersStartOneProcessPerApprovedAppointmentToday() throws Exception {
        appointment("APT1", day(0), "10:00", "Approved");
        appointment("APT2", day(0), "11:00", "Pending");
        appointment("APT3", day(1), "10:00", "Approved");
        // Yesterday's approved appointment is skipped as well, so only APT1 qualifies.
        appointment("APT4", day(-1), "10:00", "Approved");

        PluginHost.runTool(P + "SchedulerAppointmentReminders", map(), "P1", "A1");

        // The appointment's type "Visit" is passed as the subscription_type variable.
        assertEquals(List.of(map("id", "APT1", "id_doctor", "dr_lim", "id_patient", "pat_ana",
                "subscription_type", "Visit", "type", "appointment_reminder")), processes());
    }

    // J27: a detail past its end date becomes Expired (active 2) with an "expired" process; one ending in
    // two days gets a "reminder" process and stays as it was.
    @Test
    void expiredSubscriptionsExpireAndRemind() throws Exception {
        subscriptionDetail("DET1", day(-1), "1", "Active");
        subscriptionDetail("DET2", day(2), "1", "Trial");

        PluginHost.runTool(P + "SchedulerExpiredSubscription", map(), "P1", "A1");

        // Rows are ordered by id: DET1 becomes Expired with active 2, and DET2 keeps Trial and 1.
        assertEquals(List.of(map("c_status", "Expired", "c_active", "2"), map("c_status", "Trial", "c_active", "1")),
                query("SELECT c_status, c_active FROM app_fd_vip_subscription_det ORDER BY id"));
        assertEquals(List.of(
                map("end_date", day(-1), "id", "DET1", "id_doctor", "dr_lim", "id_patient", "pat_ana",
                        "start_date", day(-30), "subscription_type", "Premium", "type", "expired"),
                map("end_date", day(2), "id", "DET2", "id_doctor", "dr_lim", "id_patient", "pat_ana",
                        "start_date", day(-30), "subscription_type", "Premium", "type", "reminder")), processes());
    }

    // J27 rules: an end date of today expires too; inactive, unpaid, undated and not-yet-due details stay;
    // an expired detail is not expired again on the next run.
    @Test
    void expiryPassSkipsDetailsNotDueAndRunsOncePerDetail() throws Exception {
        // Ends today, so it expires on the same run; DET5 ends tomorrow, not in two days, and gets
        // no reminder either.
        subscriptionDetail("DET1", day(0), "1", "Trial");
        subscriptionDetail("DET2", day(-1), "2", "Active");
        subscriptionDetail("DET3", day(-1), "1", "Not Paid");
        subscriptionDetail("DET4", "", "1", "Active");
        subscriptionDetail("DET5", day(1), "1", "Active");

        PluginHost.runTool(P + "SchedulerExpiredSubscription", map(), "P1", "A1");
        // A second run under another process id must not expire DET1 again or start a second
        // process for it.
        PluginHost.runTool(P + "SchedulerExpiredSubscription", map(), "P2", "A1");

        assertEquals(List.of(map("id", "DET1", "c_status", "Expired"), map("id", "DET2", "c_status", "Active"),
                map("id", "DET3", "c_status", "Not Paid"), map("id", "DET4", "c_status", "Active"),
                map("id", "DET5", "c_status", "Active")),
                query("SELECT id, c_status FROM app_fd_vip_subscription_det ORDER BY id"));
        // DET1 is the only process across both runs.
        assertEquals(List.of("expired|DET1"), processes().stream().map(v -> v.get("type") + "|" + v.get("id")).collect(Collectors.toList()));
    }

    // J28: each ";"-separated detail id of the process's tmp row is updated, audited and gets an update_subscription process.
    @Test
    void bulkUpdateUpdatesAuditsAndStartsAProcessPerDetail() throws Exception {
        // The tmp row's id equals the process id passed to runTool, and c_id_subscription lists
        // the target details separated by ";".
        insert("app_fd_vip_subscription_tmp", "id", "P1", "createdBy", "admin", "createdByName", "Admin User",
                "c_id_subscription", "DET1;DET2", "c_subscription_type", "M2", "c_charges", "300",
                "c_start_date", day(0), "c_end_date", day(90), "c_display_end_date", day(89), "c_id_patient", "pat_ana");
        // DET3 is seeded like the others but is absent from the list, so it must stay untouched.
        for (String id : new String[]{"DET1", "DET2", "DET3"}) {
            insert("app_fd_vip_subscription_det", "id", id, "c_active", "2", "c_status", "Expired",
                    "c_subscription_type", "M1", "c_start_date", day(-60), "c_end_date", day(-1));
        }

        PluginHost.runTool(P + "UpdateBulkSubscription", map(), "P1", "A1");

        List<Map<String, String>> details = query("SELECT d.id, d.c_active, d.c_status, d.c_start_date, d.c_end_date, "
                + "d.c_display_end_date, d.c_subscription_type, d.c_charges, a.c_parent_id, a.c_activity_name, a.c_update_by, "
                + "a.createdBy, a.c_start_date AS audit_start, a.c_end_date AS audit_end FROM app_fd_vip_subscription_det d "
                + "LEFT JOIN app_fd_vip_audit_trail_subs a ON a.id = d.c_id_audit_trail ORDER BY d.id");
        // The first two rows, DET1 and DET2, must take the tmp values, with status written as
        // lowercase "active". Each audit row has the detail id as its parent, the creator's
        // display name as c_update_by and the creator's login as createdBy.
        for (int i = 0; i < 2; i++) {
            assertEquals(map("id", "DET" + (i + 1), "c_active", "1", "c_status", "active", "c_start_date", day(0),
                    "c_end_date", day(90), "c_display_end_date", day(89), "c_subscription_type", "M2", "c_charges", "300",
                    "c_parent_id", "DET" + (i + 1), "c_activity_name", "Update Subscription (Bulk)", "c_update_by", "Admin User",
                    "createdBy", "admin", "audit_start", day(0), "audit_end", day(90)), details.get(i));
        }
        // Wrapping both sides in maps lets a null parent, meaning no linked audit row, be compared
        // directly.
        assertEquals(map("c_status", "Expired", "c_parent_id", null),
                map("c_status", details.get(2).get("c_status"), "c_parent_id", details.get(2).get("c_parent_id")));
        // One audit row per listed detail, none for DET3.
        assertEquals("2", value("SELECT COUNT(*) FROM app_fd_vip_audit_trail_subs"));
        // The id_doctor variable carries the tmp row's creator "admin".
        assertEquals(List.of(
                map("end_date", day(90), "id", "DET1", "id_doctor", "admin", "start_date", day(0),
                        "subscription_type", "M2", "type", "update_subscription"),
                map("end_date", day(90), "id", "DET2", "id_doctor", "admin", "start_date", day(0),
                        "subscription_type", "M2", "type", "update_subscription")), processes());
    }

    // J33: one unread_chat process per user with unread messages (c_is_read empty or not '1'); read messages
    // and rows without a user don't count.
    @Test
    void unreadChatStartsOneProcessPerUserWithUnreadMessages() throws Exception {
        insert("app_fd_vip_message_chat", "id", "M1", "c_username", "pat_ana", "c_is_read", "0", "c_thread_id", "T1");
        insert("app_fd_vip_message_chat", "id", "M2", "c_username", "pat_ana", "c_is_read", "0", "c_thread_id", "T1");
        // No c_is_read value at all, which still counts as unread.
        insert("app_fd_vip_message_chat", "id", "M3", "c_username", "dr_lim", "c_thread_id", "T1");
        insert("app_fd_vip_message_chat", "id", "M4", "c_username", "dr_tan", "c_is_read", "1", "c_thread_id", "T2");
        // An empty username is skipped, while the two unread rows of pat_ana yield one process,
        // not two.
        insert("app_fd_vip_message_chat", "id", "M5", "c_username", "", "c_is_read", "0", "c_thread_id", "T2");

        PluginHost.runTool(P + "SchedulerUnreadChat", map(), "P1", "A1");

        // Sorting by "type|id" puts dr_lim before pat_ana; the user name is the process's id
        // variable.
        assertEquals(List.of(map("id", "dr_lim", "type", "unread_chat"), map("id", "pat_ana", "type", "unread_chat")),
                processes());
    }
}
