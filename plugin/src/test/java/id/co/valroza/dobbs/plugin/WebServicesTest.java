/*
 * Runs the plugin's web services end to end over HTTP and checks their JSON, text or image answers
 * against rows written straight into the app's form tables. Helpers seed hours, breaks, time off,
 * appointments and subscriptions for the single doctor DOC, then call a service as admin or as a
 * named user whose directory row is made on demand. Answers are reduced to plain values (slots as
 * short phrases, calendar events as key-sorted maps in sorted order), so each assertion compares
 * one whole expected value. Fixture dates are taken relative to today, mostly a week ahead, so
 * they stay in the future whenever the tests run.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joget.commons.util.StringUtil;
import org.joget.host.PluginHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J34-J44: the 005 web services over HTTP at the platform URL, signed in unless said otherwise. */
class WebServicesTest extends HostTestSupport {

    /**
     * Prefix of the plugin's class names; a service is called by this prefix plus its simple name,
     * e.g. P + "QrGen".
     */
    private static final String P = "id.co.valroza.dobbs.plugin.";
    /**
     * The doctor every fixture belongs to; it is also the id of the appointment hour row the hours
     * rows point to, and a user name the tests sign in as.
     */
    private static final String DOC = "dr.budi";
    /**
     * Leading bytes assertPng expects each image body to start with; only this many bytes of a
     * body are compared.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    // ---- helpers

    private static String text(String service, String... params) throws Exception {
        // params alternate name and value, e.g. text("UnreadMessages", "username", "ani").
        return serviceText(P + service, "admin", "admin", map(params));
    }

    private static JSONObject json(String service, String... params) throws Exception {
        // Parses the whole body as one JSON object, so an answer that is an array or empty text
        // makes this throw; tests read those through text or textAs instead.
        return new JSONObject(text(service, params));
    }

    /** As text, signed in as user with password "pw"; the directory row is made on first use. */
    private static String textAs(String user, String service, String... params) throws Exception {
        // The row is made only when absent, so a user the test already inserted keeps its own
        // password, and the call below still signs in with pw.
        if (value("SELECT id FROM dir_user WHERE id = ?", user) == null) {
            // The password is stored through StringUtil.md5Base16, while the plain pw is what the
            // call sends.
            insert("dir_user", "id", user, "username", user, "password", StringUtil.md5Base16("pw"), "active", "1");
        }
        return serviceText(P + service, user, "pw", map(params));
    }

    private static JSONObject jsonAs(String user, String service, String... params) throws Exception {
        return new JSONObject(textAs(user, service, params));
    }

    private static String day(LocalDate date) {
        // Full English weekday name, e.g. "Monday"; c_day and the day field of Appointments hold
        // this text, so the locale is fixed rather than the JVM default.
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** Hours of DOC on the weekday of date; the hours hang under DOC's appointment hour row. */
    private static void hours(String table, String id, LocalDate date, String start, String end, String interval)
            throws SQLException {
        // table picks the kind of hours: the tests use app_fd_vip_visit_hours for Visit and
        // app_fd_vip_tm_hours for TM; times are HH:mm text and interval is minutes as text.
        insert(table, "id", id, "c_id_doctor", DOC, "c_parent_id", DOC, "c_day", day(date),
                "c_start_time", start, "c_end_time", end, "c_slot_interval", interval);
    }

    private static void breakTime(String id, String hoursId, String start, String end) throws SQLException {
        // hoursId is the id of an hours row; the break is tied to it through c_parent_id, and its
        // times are HH:mm text.
        insert("app_fd_vip_break_time", "id", id, "c_parent_id", hoursId, "c_start_break_time", start, "c_end_break_time", end);
    }

    private static void timeOff(String id, LocalDate from, LocalDate to, String allDay, String start, String end)
            throws SQLException {
        // allDay is "Yes" or "No"; the tests pass empty times for all-day time off and HH:mm times
        // otherwise, and dates are stored in the ISO form of LocalDate.toString.
        insert("app_fd_vip_time_off", "id", id, "c_id_doctor", DOC, "c_date_from", from.toString(),
                "c_date_to", to.toString(), "c_all_day", allDay, "c_time_from", start, "c_time_to", end);
    }

    private static void appointment(String id, LocalDate date, String time, String type, String patient, String name,
            String status) throws SQLException {
        // Statuses used by the tests are Approved, Pending, Completed and Cancelled; type is Visit
        // or TM.
        insert("app_fd_vip_appointment", "id", id, "c_id_doctor", DOC, "c_appointment_date", date.toString(),
                "c_appointment_time", time, "c_appointment_type", type, "c_patient_username", patient,
                "c_patient_name", name, "c_status_appointment", status);
    }

    /** A subscription of patient with DOC and one detail row. */
    private static void subscription(String id, String patient, String active, LocalDate start, LocalDate end)
            throws SQLException {
        insert("app_fd_vip_subscription", "id", id, "c_id_patient", patient, "c_id_doctor", DOC);
        // The active flag and period are held only on the detail row, whose id is the subscription
        // id plus "-det" and whose parent is the subscription.
        insert("app_fd_vip_subscription_det", "id", id + "-det", "c_parent_id", id, "c_active", active,
                "c_start_date", start.toString(), "c_end_date", end.toString());
    }

    /** Each slot of a part of the day as "time [booked patient type] [off]"; records must match. */
    private static List<String> slots(JSONObject answer, String part) {
        JSONObject p = answer.getJSONObject(part);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < p.getJSONArray("data").length(); i++) {
            JSONObject s = p.getJSONArray("data").getJSONObject(i);
            // E.g. a 12:00 slot booked by ani for Visit gives "12:00 booked ani Visit"; an empty
            // patient_username leaves two spaces, as in "09:00 booked  Visit".
            list.add(s.getString("time")
                    + (s.getBoolean("is_booked") ? " booked " + s.getString("patient_username") + " " + s.getString("type") : "")
                    + (s.getBoolean("is_timeoff") ? " off" : ""));
        }
        // Checks the reported records count against the listed data, so every call to slots also
        // tests that count.
        assertEquals(list.size(), p.getInt("records"));
        return list;
    }

    private static List<String> events(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Sorting each event's keys makes field order irrelevant; a boolean such as overlap
            // prints as false, the same as the string "false" passed to event.
            list.add(new TreeMap<>(array.getJSONObject(i).toMap()).toString());
        }
        // Sorting the rendered events ignores the order the service returns them in; sorted does
        // the same to the expected side.
        Collections.sort(list);
        return list;
    }

    private static String event(String... pairs) {
        // Renders an expected event the same way events renders an answer; all values here are
        // strings, which print the same as the numbers or booleans of the answer would.
        return new TreeMap<>(map(pairs)).toString();
    }

    private static List<String> sorted(String... events) {
        List<String> list = new ArrayList<>(Arrays.asList(events));
        Collections.sort(list);
        return list;
    }

    private static String iso(LocalDate date) {
        // Midnight of date in the JVM's zone with its offset, e.g. 2030-01-07T00:00:00+07:00 in a
        // zone at UTC+7; CalendarView takes its start and end in this form.
        return date.atStartOfDay(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    private static String validate(String... params) throws Exception {
        // Gives the data string of ValidateTimeOff, or null when the answer has no data field, so
        // such an answer fails the equality check rather than throwing.
        return json("ValidateTimeOff", params).optString("data", null);
    }

    private static void assertPng(HttpResponse<byte[]> response) {
        // A missing header becomes "", so the check fails with a message instead of throwing from
        // Optional.
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
        // copyOf pads a shorter body with zeros, so a short body fails the comparison rather than
        // throwing.
        assertArrayEquals(PNG, Arrays.copyOf(response.body(), PNG.length));
    }

    // ---- one test a job

    @Test
    void appointmentsListsTheSlotsOfTheDayByPartOfDay() throws Exception {
        // A week ahead keeps the date in the future, since past dates are answered as backdate.
        LocalDate date = LocalDate.now().plusDays(7);
        // The appointment hour row with id DOC, the parent every hours row names.
        insert("app_fd_vip_appointment_hour", "id", DOC);
        // 11:00 to 19:00 at 60 minutes gives eight slots, 11:00 to 18:00; the end time itself is
        // not a slot.
        hours("app_fd_vip_visit_hours", "vh1", date, "11:00", "19:00", "60");
        breakTime("br1", "vh1", "13:00", "13:30");
        appointment("ap1", date, "12:00", "Visit", "ani", "Ani", "Approved");

        // Asked by ani, the patient of the booking, so her own name shows on the booked slot.
        JSONObject answer = jsonAs("ani", "Appointments", "id_doctor", DOC, "date", date.toString(), "type", "Visit");

        assertTrue(answer.getBoolean("status"));
        assertEquals("", answer.getString("message"));
        assertFalse(answer.getJSONObject("timeoff").getBoolean("status"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(day(date), data.getString("day"));
        assertEquals(date.toString(), data.getString("date"));
        assertEquals(60, data.getInt("slot_interval"));
        // With this data 11:00 falls in morning, 12:00 to 17:00 in afternoon and 18:00 in evening.
        assertEquals(List.of("11:00"), slots(answer, "morning"));
        // The 13:00-13:30 break marks the whole 13:00 slot off though it covers only half of the
        // hour.
        assertEquals(List.of("12:00 booked ani Visit", "13:00 off", "14:00", "15:00", "16:00", "17:00"),
                slots(answer, "afternoon"));
        assertEquals(List.of("18:00"), slots(answer, "evening"));
    }

    @Test
    void calendarViewGivesHoursBreaksTimeOffAndAppointmentsAsEvents() throws Exception {
        LocalDate d0 = LocalDate.now().plusDays(7);
        LocalDate d1 = d0.plusDays(1), d2 = d0.plusDays(2), d3 = d0.plusDays(3), d5 = d0.plusDays(5);
        insert("app_fd_vip_appointment_hour", "id", DOC);
        hours("app_fd_vip_visit_hours", "vh1", d1, "08:00", "12:00", "30");
        breakTime("br1", "vh1", "10:00", "10:15");
        hours("app_fd_vip_tm_hours", "tm1", d2, "13:00", "17:00", "20");
        timeOff("to1", d3, d0.plusDays(4), "Yes", "", "");
        timeOff("to2", d5, d5, "No", "16:00", "17:00");
        appointment("ap1", d1, "09:00", "Visit", "ani", "Ani", "Approved");
        appointment("ap2", d2, "13:20", "TM", "budi", "Budi", "Pending");

        // Signed in as the doctor with status Doctor, so every appointment shows with its patient;
        // the range d0 to d0+6 covers all fixtures.
        JSONArray answer = new JSONArray(textAs(DOC, "CalendarView", "doctor", DOC, "start", iso(d0),
                "end", iso(d0.plusDays(6)), "username", DOC, "status", "Doctor"));

        // Hours are background events colored by kind (visit green, TM blue), breaks and time off
        // red; all-day time off d3 to d4 ends d5, one day past its last day, with overlap false,
        // while partial time off uses times without seconds. Appointments last one slot interval
        // of their kind: ap1 at 09:00 with 30-minute visits ends 09:30, ap2 at 13:20 with
        // 20-minute TM ends 13:40; Approved shows green and Pending orange.
        assertEquals(sorted(
                event("start", d1 + "T08:00:00", "end", d1 + "T12:00:00", "display", "background", "color", "green"),
                event("start", d1 + "T10:00:00", "end", d1 + "T10:15:00", "display", "background", "color", "red"),
                event("start", d2 + "T13:00:00", "end", d2 + "T17:00:00", "display", "background", "color", "blue"),
                event("start", d3.toString(), "end", d5.toString(), "display", "background", "color", "red", "overlap", "false"),
                event("start", d5 + "T16:00", "end", d5 + "T17:00", "display", "background", "color", "red"),
                event("id", "ap1", "title", "Ani - Visit", "start", d1 + "T09:00:00", "end", d1 + "T09:30:00", "color", "green"),
                event("id", "ap2", "title", "Budi - TM", "start", d2 + "T13:20:00", "end", d2 + "T13:40:00", "color", "orange")),
                events(answer));
    }

    @Test
    void patientInformationGivesThePatientAndTheActiveSubscriptionEnd() throws Exception {
        LocalDate end = LocalDate.now().plusDays(30);
        // An Approved registration is needed; a Pending one gives empty data.
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "ani", "c_status", "Approved", "c_full_name", "Ani Lestari",
                "c_id_no", "3171", "c_mobile_phone_number", "0812");
        subscription("s1", "ani", "1", LocalDate.now().minusDays(1), end);
        // An expired subscription with active 2, which must not add a second entry.
        subscription("s0", "ani", "2", LocalDate.now().minusDays(60), LocalDate.now().minusDays(2));

        JSONArray data = jsonAs(DOC, "PatientInformation", "username", "ani", "id_doctor", DOC).getJSONArray("data");

        assertEquals(1, data.length());
        // Only the current subscription is reported, its end date printed dd-MM-yyyy, e.g.
        // 2030-02-06 as 06-02-2030; the registration's full name, id number and mobile are renamed
        // to patient_ keys.
        assertEquals(Map.of("patient_name", "Ani Lestari", "patient_id", "3171", "patient_mobile", "0812",
                "end_date", end.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))), data.getJSONObject(0).toMap());
    }

    @Test
    void validateTimeOffAnswersYesForAPatientInPeriodOnAWorkingDay() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        hours("app_fd_vip_visit_hours", "vh1", date, "08:00", "12:00", "30");
        // The subscription runs from today to ten days after date, so the patient is in period on
        // date, and the visit hours make date a working day.
        subscription("s1", "ani", "1", LocalDate.now(), date.plusDays(10));

        assertEquals("yes", validate("date", date.toString(), "id_doctor", DOC, "type", "patient", "id_patient", "ani"));
    }

    @Test
    void chatStatusUpdatesMarksTheRecipientsChatMessagesOfTheThreadRead() throws Exception {
        // m1 and m2 are the two thread id orders, DOC-ani and ani-DOC; both are expected to be
        // marked.
        insert("app_fd_vip_message_chat", "id", "m1", "c_thread_id", DOC + "-ani", "c_username", "ani", "c_status", "from chat", "c_is_read", "0");
        insert("app_fd_vip_message_chat", "id", "m2", "c_thread_id", "ani-" + DOC, "c_username", "ani", "c_status", "from chat");
        insert("app_fd_vip_message_chat", "id", "m3", "c_thread_id", DOC + "-ani", "c_username", DOC, "c_status", "from chat");
        insert("app_fd_vip_message_chat", "id", "m4", "c_thread_id", DOC + "-ani", "c_username", "ani", "c_status", "from attachments");

        assertEquals(Map.of("status", true),
                jsonAs("ani", "ChatStatusUpdates", "sender_username", DOC, "recipient_username", "ani").toMap());
        // Of the four rows, only those written by the recipient ani with status from chat become
        // 1: m3, written by the doctor, and m4, an attachment, stay null.
        assertEquals("[{id=m1, c_is_read=1}, {id=m2, c_is_read=1}, {id=m3, c_is_read=null}, {id=m4, c_is_read=null}]",
                query("SELECT id, c_is_read FROM app_fd_vip_message_chat ORDER BY id").toString());
    }

    @Test
    void chatStatusUpdateAttachmentMarksThatAttachmentMessageRead() throws Exception {
        insert("app_fd_vip_message_chat", "id", "m1", "c_username", "ani", "c_status", "from attachments");
        insert("app_fd_vip_message_chat", "id", "m2", "c_username", "ani", "c_status", "from attachments");

        // Only the message named by id_message is marked; m2, with the same user and status, stays
        // null.
        assertEquals(Map.of("status", true), json("ChatStatusUpdateAttachment", "id_message", "m1").toMap());
        assertEquals("[{id=m1, c_is_read=1}, {id=m2, c_is_read=null}]",
                query("SELECT id, c_is_read FROM app_fd_vip_message_chat ORDER BY id").toString());
    }

    @Test
    void unreadMessagesCountsTheUsersMessagesNotRead() throws Exception {
        insert("app_fd_vip_message_chat", "id", "m1", "c_username", "ani");
        insert("app_fd_vip_message_chat", "id", "m2", "c_username", "ani", "c_is_read", "0");
        insert("app_fd_vip_message_chat", "id", "m3", "c_username", "ani", "c_is_read", "1");
        insert("app_fd_vip_message_chat", "id", "m4", "c_username", "budi", "c_is_read", "0");

        // Unread counts the user's rows with c_is_read null or 0: m1 and m2 count, m3 is read and
        // m4 is budi's, giving 2.
        assertEquals(Map.of("data", 2), json("UnreadMessages", "username", "ani").toMap());
    }

    @Test
    void doctorReferralInformationListsTheDoctorsReferrals() throws Exception {
        insert("app_fd_vip_patient_referral", "id", "r1", "c_id_doctor", DOC, "c_refering_doctor", "dr.citra",
                "c_refering_doctor_name", "Citra", "c_id_patient", "ani", "c_patient_name", "Ani", "c_clinic_hospital", "RS Medika");
        // A referral of another doctor, which must not appear in DOC's list.
        insert("app_fd_vip_patient_referral", "id", "r2", "c_id_doctor", "dr.other", "c_id_patient", "budi");

        JSONArray data = jsonAs(DOC, "DoctorReferralInformation", "id_doctor", DOC).getJSONArray("data");

        assertEquals(1, data.length());
        // Each referral comes with its c_ column names as keys, without the row id.
        assertEquals(Map.of("c_id_doctor", DOC, "c_refering_doctor", "dr.citra", "c_refering_doctor_name", "Citra",
                "c_id_patient", "ani", "c_patient_name", "Ani", "c_clinic_hospital", "RS Medika"), data.getJSONObject(0).toMap());
    }

    @Test
    void qrGenAnswersAPng() throws Exception {
        // The body is checked only for its content type and leading bytes, not decoded.
        assertPng(callService(P + "QrGen", "admin", "admin", map("text", "https://example.org/dobbs")));
    }

    @Test
    void qrPatientRegistionAnswersTheQrOfTheInvitesRegistrationLink() throws Exception {
        insert("app_fd_vip_invite_patient", "id", "inv1", "c_username", DOC, "c_email_address", "ani@example.org",
                "c_patient_name", "Ani", "c_mobile_no", "0812", "c_date_expired", "2099-01-01");
        // The registration link built for invite inv1; it is decoded before the check since the
        // email may be URL-encoded in it.
        String link = PluginHost.hashVariables("#urlPatientReg.[inv1]#");
        assertTrue(URLDecoder.decode(link, StandardCharsets.UTF_8).contains("email=ani@example.org"), link);

        HttpResponse<byte[]> response = callService(P + "QRPatientRegistion", "admin", "admin", map("id", "inv1"));

        assertPng(response);
        // Identical bytes to QrGen of the same link show that QRPatientRegistion encodes exactly
        // that link, which relies on QrGen giving the same output for the same text.
        assertArrayEquals(callService(P + "QrGen", "admin", "admin", map("text", link)).body(), response.body());
    }

    @Test
    void updateDeviceTokenStoresTheTokenOfTheSignedInUser() throws Exception {
        // Inserted directly with password pw1 instead of through textAs, so the call below signs
        // in with pw1.
        insert("dir_user", "id", DOC, "username", DOC, "password", StringUtil.md5Base16("pw1"), "active", "1");
        insert("app_fd_vip_doctor_reg", "id", "dr1", "c_username", DOC, "c_device_token", "old");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "ani", "c_device_token", "old");

        // The raw body is compared as text, so the JSON formatting must match as well.
        assertEquals("{\"status\":true}", serviceText(P + "UpdateDeviceToken", DOC, "pw1", map("device_token", "tok-9")));
        assertEquals("tok-9", value("SELECT c_device_token FROM app_fd_vip_doctor_reg WHERE id = 'dr1'"));
        // Only the signed-in user's registration changes; ani's patient row keeps old.
        assertEquals("old", value("SELECT c_device_token FROM app_fd_vip_patient_reg WHERE id = 'pr1'"));
    }

    // ---- rules, branches and error paths

    @Test
    void servicesAnswerAnAnonymousCallerNothingButALoginRequest() throws Exception {
        // Each of these answers a JSON login request when no credentials are sent.
        for (String service : List.of("Appointments", "ChatStatusUpdates", "ChatStatusUpdateAttachment", "UnreadMessages",
                "DoctorReferralInformation", "QrGen", "QRPatientRegistion", "UpdateDeviceToken")) {
            assertEquals(Map.of("status", false, "message", "you must login first."),
                    new JSONObject(serviceText(P + service, null, null, map())).toMap(), service);
        }
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "ani", "c_status", "Approved");
        subscription("s1", "ani", "1", LocalDate.now(), LocalDate.now().plusDays(9));
        // PatientInformation and CalendarView answer an anonymous caller with an empty body
        // instead, although matching data exists.
        assertEquals("", serviceText(P + "PatientInformation", null, null, map("username", "ani", "id_doctor", DOC)));
        assertEquals("", serviceText(P + "CalendarView", null, null, map("doctor", DOC, "start", iso(LocalDate.now()),
                "end", iso(LocalDate.now()), "username", "ani", "status", "Doctor")));
    }

    @Test
    void servicesAnswerAMissingParameter() throws Exception {
        // Each call leaves out one required parameter: Appointments lacks type, ChatStatusUpdates
        // recipient_username, and the others are sent none.
        Map<String, String[]> calls = Map.of("Appointments", new String[]{"id_doctor", DOC, "date", "2030-01-01"},
                "ChatStatusUpdates", new String[]{"sender_username", DOC}, "ChatStatusUpdateAttachment", new String[0],
                "UnreadMessages", new String[0], "DoctorReferralInformation", new String[0], "QrGen", new String[0],
                "QRPatientRegistion", new String[0], "UpdateDeviceToken", new String[0]);
        for (Map.Entry<String, String[]> call : calls.entrySet()) {
            // The key as message names the failing service, since Map.of iterates in no fixed
            // order.
            assertEquals(Map.of("status", false, "message", "missing parameter required"),
                    json(call.getKey(), call.getValue()).toMap(), call.getKey());
        }
    }

    @Test
    void statusIsFalseWhenNoRowChanges() throws Exception {
        insert("app_fd_vip_message_chat", "id", "m1", "c_thread_id", DOC + "-ani", "c_username", "ani", "c_status", "from chat");

        // No thread between budi and ani exists, so no row matches and status is false.
        assertEquals(Map.of("status", false), jsonAs("ani", "ChatStatusUpdates", "sender_username", "budi", "recipient_username", "ani").toMap());
        // m1 has status from chat, not from attachments, so the attachment update matches nothing.
        assertEquals(Map.of("status", false), json("ChatStatusUpdateAttachment", "id_message", "m1").toMap());
        assertNull(value("SELECT c_is_read FROM app_fd_vip_message_chat"));
        // No doctor or patient registration exists for admin here, so no token row changes.
        assertEquals(Map.of("status", false), json("UpdateDeviceToken", "device_token", "tok-9").toMap());
    }

    @Test
    void appointmentsMarkPartialTimeOffAndRefuseAllDayTimeOffOrNoHours() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        hours("app_fd_vip_visit_hours", "vh1", date, "11:00", "14:00", "60");
        timeOff("to1", date, date, "No", "12:00", "12:30");
        String[] params = {"id_doctor", DOC, "date", date.toString(), "type", "Visit"};

        JSONObject answer = json("Appointments", params);
        assertTrue(answer.getBoolean("status"));
        // Partial time off 12:00-12:30 keeps the day available, sets timeoff.status and marks only
        // the 12:00 slot off.
        assertTrue(answer.getJSONObject("timeoff").getBoolean("status"));
        assertEquals(List.of("12:00 off", "13:00"), slots(answer, "afternoon"));

        // Turning it into all-day time off that spans the date makes the whole day unavailable.
        update("UPDATE app_fd_vip_time_off SET c_all_day = 'Yes', c_date_from = ?, c_date_to = ?",
                date.minusDays(1).toString(), date.plusDays(1).toString());
        answer = json("Appointments", params);
        assertFalse(answer.getBoolean("status"));
        assertEquals("Appointment time is not available.", answer.getString("message"));
        assertTrue(answer.getJSONObject("timeoff").getBoolean("all_day"));
        // The timeoff object still reports the period, from its first day.
        assertEquals(date.minusDays(1).toString(), answer.getJSONObject("timeoff").getString("date_from"));

        // No TM hours exist, so TM is refused with the same message, and this answer carries no
        // timeoff object.
        assertEquals(Map.of("status", false, "message", "Appointment time is not available."),
                json("Appointments", "id_doctor", DOC, "date", date.toString(), "type", "TM").toMap());
    }

    @Test
    void calendarViewHidesOtherPatientsAppointmentsFromAPatient() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        appointment("ap1", date, "09:00", "Visit", "ani", "Ani", "Completed");
        appointment("ap2", date, "10:00", "TM", "budi", "Budi", "Pending");
        appointment("ap3", date, "11:00", "Visit", "citra", "Citra", "Cancelled");

        JSONArray answer = new JSONArray(textAs("ani", "CalendarView", "doctor", DOC, "start", iso(date), "end", iso(date),
                "username", "ani", "status", "Patient"));

        // As patient ani: her own Completed appointment shows with her name in green, budi's comes
        // as no_permission titled Booked, and citra's Cancelled one is left out; with no hours
        // rows each event lasts 15 minutes.
        assertEquals(sorted(
                event("id", "ap1", "title", "Ani - Visit", "start", date + "T09:00:00", "end", date + "T09:15:00", "color", "green"),
                event("id", "no_permission", "title", "Booked - TM", "start", date + "T10:00:00", "end", date + "T10:15:00", "color", "orange")),
                events(answer));
    }

    @Test
    void patientInformationIsEmptyForAnotherDoctorOrAnUnapprovedPatient() throws Exception {
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "ani", "c_status", "Pending");
        subscription("s1", "ani", "1", LocalDate.now(), LocalDate.now().plusDays(9));
        // A Pending registration gives empty data even to the doctor.
        assertEquals("{\"data\":[]}", textAs(DOC, "PatientInformation", "username", "ani", "id_doctor", DOC));

        update("UPDATE app_fd_vip_patient_reg SET c_status = 'Approved'");
        // Once approved, another doctor id still gives nothing, as the subscription is with DOC,
        // not dr.other.
        assertEquals("{\"data\":[]}", textAs("ani", "PatientInformation", "username", "ani", "id_doctor", "dr.other"));
    }

    @Test
    void validateTimeOffDateAnswersBackdateNoAndNoPeriod() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        hours("app_fd_vip_tm_hours", "tm1", date, "08:00", "12:00", "30");

        // Type doctor needs only working hours: yesterday is backdate, date (its weekday has TM
        // hours) is yes, the next day no; type patient without a subscription gives no_period, and
        // all-day time off on date turns yes into no.
        assertEquals("backdate", validate("date", LocalDate.now().minusDays(1).toString(), "id_doctor", DOC, "type", "doctor"));
        assertEquals("yes", validate("date", date.toString(), "id_doctor", DOC, "type", "doctor"));
        assertEquals("no", validate("date", date.plusDays(1).toString(), "id_doctor", DOC, "type", "doctor"));
        assertEquals("no_period", validate("date", date.toString(), "id_doctor", DOC, "type", "patient", "id_patient", "ani"));
        timeOff("to1", date, date, "Yes", "", "");
        assertEquals("no", validate("date", date.toString(), "id_doctor", DOC, "type", "doctor"));
    }

    @Test
    void validateTimeOffDatetimeChecksHoursBreaksAndTimeOff() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        insert("app_fd_vip_appointment_hour", "id", DOC);
        hours("app_fd_vip_visit_hours", "vh1", date, "08:00", "16:00", "30");
        breakTime("br1", "vh1", "12:00", "13:00");
        timeOff("to1", date, date, "No", "09:00", "10:00");
        subscription("s1", "ani", "1", LocalDate.now(), date.plusDays(10));
        String d = date.toString();

        // With 08:00-16:00 visit hours, a 12:00-13:00 break and 09:00-10:00 time off: 10:00 and
        // 13:00 are yes since each range ends there, 09:30 and 12:30 fall inside and are no, 17:00
        // is outside the hours for patient and doctor alike, and budi, with no subscription, gets
        // no_period.
        assertEquals("backdate", validate("datetime", LocalDate.now().minusDays(1).toString(), "time", "10:00",
                "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("yes", validate("datetime", d, "time", "10:00", "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("no", validate("datetime", d, "time", "09:30", "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("no", validate("datetime", d, "time", "12:30", "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("yes", validate("datetime", d, "time", "13:00", "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("no_opr_hour", validate("datetime", d, "time", "17:00", "id_doctor", DOC, "type", "Patient", "id_patient", "ani"));
        assertEquals("no_opr_hour", validate("datetime", d, "time", "17:00", "id_doctor", DOC, "type", "doctor"));
        assertEquals("no_period", validate("datetime", d, "time", "10:00", "id_doctor", DOC, "type", "Patient", "id_patient", "budi"));
    }

    @Test
    void servicesShowAPatientsDataOnlyToThatPatientOrTheirDoctor() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        hours("app_fd_vip_visit_hours", "vh1", date, "09:00", "10:00", "60");
        appointment("ap1", date, "09:00", "Visit", "ani", "Ani", "Approved");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "ani", "c_status", "Approved");
        subscription("s1", "ani", "1", LocalDate.now(), date);
        insert("app_fd_vip_patient_referral", "id", "r1", "c_id_doctor", DOC, "c_id_patient", "ani");
        insert("app_fd_vip_message_chat", "id", "m1", "c_thread_id", DOC + "-ani", "c_username", "ani", "c_status", "from chat");

        // budi, another patient, sees that 09:00 is taken but not by whom, and nothing else of ani's
        assertEquals(List.of("09:00 booked  Visit"),
                slots(jsonAs("budi", "Appointments", "id_doctor", DOC, "date", date.toString(), "type", "Visit"), "morning"));
        // budi sees the hours and a no_permission Booked event lasting the 60-minute interval,
        // although the call passes username ani and status Doctor, so neither parameter widens the
        // caller's view.
        assertEquals(sorted(
                event("start", date + "T09:00:00", "end", date + "T10:00:00", "display", "background", "color", "green"),
                event("id", "no_permission", "title", "Booked - Visit", "start", date + "T09:00:00", "end", date + "T10:00:00", "color", "green")),
                events(new JSONArray(textAs("budi", "CalendarView", "doctor", DOC, "start", iso(date), "end", iso(date),
                        "username", "ani", "status", "Doctor"))));
        // Likewise budi gets empty patient and referral data, and cannot mark ani's chat read.
        assertEquals("{\"data\":[]}", textAs("budi", "PatientInformation", "username", "ani", "id_doctor", DOC));
        assertEquals("{\"data\":[]}", textAs("budi", "DoctorReferralInformation", "id_doctor", DOC));
        assertEquals(Map.of("status", false),
                jsonAs("budi", "ChatStatusUpdates", "sender_username", DOC, "recipient_username", "ani").toMap());
        assertNull(value("SELECT c_is_read FROM app_fd_vip_message_chat"));
        // ani herself
        assertEquals(1, jsonAs("ani", "PatientInformation", "username", "ani", "id_doctor", DOC).getJSONArray("data").length());
    }

    @Test
    void appointmentsBookARescheduledSlotOnItsNewDateAndFreeTheSlotAfterABreak() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7), moved = date.plusDays(7);
        insert("app_fd_vip_appointment_hour", "id", DOC);
        hours("app_fd_vip_visit_hours", "vh1", date, "09:00", "11:00", "30");
        breakTime("br1", "vh1", "09:30", "10:00");
        appointment("ap1", date, "10:30", "Visit", "ani", "Ani", "Approved");
        // ap1 now has a new date one week on, the same weekday.
        update("UPDATE app_fd_vip_appointment SET c_new_appointment_date = ?", moved.toString());

        // On the old date the 10:30 slot is free, and the 09:30-10:00 break marks 09:30 off while
        // 10:00, where the break ends, stays free.
        assertEquals(List.of("09:00", "09:30 off", "10:00", "10:30"),
                slots(jsonAs(DOC, "Appointments", "id_doctor", DOC, "date", date.toString(), "type", "Visit"), "morning"));
        // On the new date the same slot shows booked.
        assertEquals(List.of("09:00", "09:30 off", "10:00", "10:30 booked ani Visit"),
                slots(jsonAs(DOC, "Appointments", "id_doctor", DOC, "date", moved.toString(), "type", "Visit"), "morning"));
    }

    @Test
    void appointmentsAreNotAvailableWithoutASlotInterval() throws Exception {
        LocalDate date = LocalDate.now().plusDays(7);
        hours("app_fd_vip_visit_hours", "vh1", date, "09:00", "11:00", "0");

        // A zero interval must still give the not-available answer; assertTimeoutPreemptively
        // aborts the call after ten seconds, so a service that never returns fails the test
        // instead of stalling the run.
        assertEquals(Map.of("status", false, "message", "Appointment time is not available."), assertTimeoutPreemptively(
                Duration.ofSeconds(10), () -> json("Appointments", "id_doctor", DOC, "date", date.toString(), "type", "Visit")).toMap());
    }

    @Test
    void calendarViewShowsTimeOffThatStartsBeforeOrEndsAfterTheRange() throws Exception {
        LocalDate d0 = LocalDate.now().plusDays(7), d1 = d0.plusDays(1), d2 = d0.plusDays(2);
        timeOff("to1", d0.minusDays(2), d0, "Yes", "", "");
        timeOff("to2", d1, d2, "No", "16:00", "17:00");

        // Range d0 to d1: all-day time off from d0-2 to d0 still shows, ending d1 one day past its
        // last day, and partial time off over d1 to d2 gives one event per day, including d2,
        // which lies past the range end at midnight of d1.
        assertEquals(sorted(
                event("start", d0.minusDays(2).toString(), "end", d1.toString(), "display", "background", "color", "red", "overlap", "false"),
                event("start", d1 + "T16:00", "end", d1 + "T17:00", "display", "background", "color", "red"),
                event("start", d2 + "T16:00", "end", d2 + "T17:00", "display", "background", "color", "red")),
                events(new JSONArray(text("CalendarView", "doctor", DOC, "start", iso(d0), "end", iso(d1), "status", "Doctor"))));
    }
}
