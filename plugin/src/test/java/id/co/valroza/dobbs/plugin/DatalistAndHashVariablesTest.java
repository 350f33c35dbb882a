/*
 * Drives the bundle's datalist formatters, hash variables, delete action, attachment filter and
 * property option JSON through the PluginHost harness and the helpers inherited from
 * HostTestSupport (insert, map, value, query, serviceText). Each test seeds table rows with
 * insert, calls one host entry point or the plugin's JSON service, and compares the returned text
 * or the rows and workflow processes left behind. The telemedicine and attachment service tests
 * build their dates from the current clock, so their expectations move with the day they run.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.joget.apps.datalist.model.DataListActionResult;
import org.joget.apps.datalist.model.DataListFilterQueryObject;
import org.joget.commons.util.StringUtil;
import org.joget.host.PluginHost;
import org.joget.plugin.base.ExtDefaultPlugin;
import org.joget.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** 002 formatters, 003 hash variables, 006 DeleteAppointment, 007 attachment filter, and J47 property options. */
class DatalistAndHashVariablesTest extends HostTestSupport {

    /**
     * Package prefix joined to simple names to form the class names the host looks plugins up by.
     */
    private static final String P = "id.co.valroza.dobbs.plugin.";
    /**
     * Shared empty map used both as no properties and as an empty row; it is immutable, so a
     * plugin writing into it would throw.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();

    /**
     * Formatters here always run with no configured properties, only the cell value and its row.
     */
    private static String format(String plugin, Object value, Map<String, ?> row) {
        return PluginHost.format(P + plugin, NONE, value, row);
    }

    /**
     * The row's apt_date is ISO yyyy-MM-dd from LocalDate.toString; the formatter answers either
     * the link value itself or "-".
     */
    private static String telemedicine(LocalDate date, String time, String status) {
        return format("GetTelemedicineLink", "https://tm/room1",
                map("apt_date", date.toString(), "apt_time", time, "status", status));
    }

    // ---- 002 datalist formatters

    @Test
    void formatDoctorOprDayRendersTheParentsDaysAndHours() throws Exception {
        // Only rows whose c_parent_id equals the formatted value doc1 are rendered; row o2 of
        // another parent must not appear.
        insert("app_fd_vip_doc_opr_day", "id", "o1", "c_parent_id", "doc1", "c_day", "Monday",
                "c_start_time", "08:00", "c_end_time", "12:00");
        insert("app_fd_vip_doc_opr_day", "id", "o2", "c_parent_id", "other", "c_day", "Friday",
                "c_start_time", "13:00", "c_end_time", "17:00");
        // The expected markup is compared character for character, so any spacing or style change
        // in the formatter breaks this test.
        assertEquals("<table style=\"width:200px !important;border-bottom: none !important;\"><tr>"
                + "<td style=\"padding:2px !important;\">Monday</td> "
                + "<td style=\"padding:2px !important;\">08:00-12:00</td> </tr></table>",
                format("FormatDoctorOprDay", "doc1", NONE));
    }

    @Test
    void formatDurationTimeOffCountsAllDayLeaveInDays() {
        // Value "Yes" marks all-day leave: 1 to 4 March counts both ends, giving 4 days, and the
        // empty times are ignored.
        assertEquals("4 day(s)", format("FormatDurationTimeOff", "Yes",
                map("c_date_from", "2024-03-01", "c_date_to", "2024-03-04", "c_time_from", "", "c_time_to", "")));
    }

    @Test
    void formatDurationTimeOffSumsTheHoursOfEachDayUnlessAllDay() {
        Map<String, String> row = map("c_date_from", "2024-03-01", "c_date_to", "2024-03-03",
                "c_time_from", "09:00", "c_time_to", "17:30");
        // three days of 8.5 hours = 25.5 hours
        assertEquals("1 days 1 hours 30 minutes 0 seconds", format("FormatDurationTimeOff", "No", row));
        // Lower-case "yes" is still all-day, so the flag is compared without case; 1 to 3 March
        // inclusive gives 3 days.
        assertEquals("3 day(s)", format("FormatDurationTimeOff", "yes", row));
    }

    @Test
    void telemedicineLinkShowsOnTheAppointmentDayOnceItsWindowOpened() {
        // a 00:05 appointment opens at 00:00, so its link shows all that day
        assertEquals("https://tm/room1", telemedicine(LocalDate.now(), "00:05", "Approved"));
    }

    @Test
    void telemedicineLinkOpensFiveMinutesBeforeTheTime() {
        // Truncating to minutes makes plusMinutes(...).toString() print HH:mm with no seconds,
        // matching the stored time format.
        LocalTime now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        // Skipped rather than failed near midnight, because adding minutes would wrap the time to
        // the next day while the date stays today, e.g. 23:57 plus 5 gives 00:02.
        assumeTrue(now.isAfter(LocalTime.of(0, 10)) && now.isBefore(LocalTime.of(23, 50)), "not near midnight");
        // Exactly five minutes ahead sits on the opening boundary, and the link already shows
        // there.
        assertEquals("https://tm/room1", telemedicine(LocalDate.now(), now.plusMinutes(5).toString(), "Approved"));
        // seven minutes ahead: the window opens in two minutes
        assertEquals("-", telemedicine(LocalDate.now(), now.plusMinutes(7).toString(), "Approved"));
    }

    @Test
    void telemedicineLinkIsHiddenOnOtherDaysAndOnceCompleted() {
        // A Completed appointment hides the link even on its own day; the next two lines hide it
        // on any other day.
        assertEquals("-", telemedicine(LocalDate.now(), "00:05", "Completed"));
        assertEquals("-", telemedicine(LocalDate.now().plusDays(1), "00:05", "Approved"));
        assertEquals("-", telemedicine(LocalDate.now().minusDays(1), "00:05", "Approved"));
    }

    @Test
    void sessionEntitlementShowsTheMonthlyVisitAndTmAllowance() throws Exception {
        // Allowances are stored as strings and shown unchanged after " : ".
        insert("app_fd_vip_mst_subscription", "id", "gold", "c_dv_per_month", "4", "c_tm_per_month", "2");
        assertEquals("<table style=\"border-bottom: none !important;\"><tr>"
                + "<td style=\"padding:2px !important; width:20%\">Visit</td> "
                + "<td style=\"padding:2px !important;\"> : 4</td> </tr><tr>"
                + "<td style=\"padding:2px !important; width:20%\">TM</td> "
                + "<td style=\"padding:2px !important;\"> : 2</td> </tr></table>",
                format("SessionEntitlement", "gold", NONE));
    }

    @Test
    void sessionNumberFormatDropsTheDecimal() {
        // "3.0" loses its decimal part, while a null value passes through as null instead of
        // failing.
        assertEquals("3", format("SessionNumberFormat", "3.0", NONE));
        assertNull(format("SessionNumberFormat", null, NONE));
    }

    // ---- 003 hash variables

    @Test
    void appointmentDateGivesTheNewDateOrTimeWhenSetElseTheOriginal() throws Exception {
        // a1 has a new date but an empty new time, so date comes from the new column and time
        // falls back: 2024-05-03 10:00.
        insert("app_fd_vip_appointment", "id", "a1", "c_appointment_date", "2024-05-01", "c_appointment_time", "10:00",
                "c_new_appointment_date", "2024-05-03", "c_new_appointment_time", "");
        // a2 sets only the new time, so its date stays 2024-06-01 and its time becomes 15:30.
        insert("app_fd_vip_appointment", "id", "a2", "c_appointment_date", "2024-06-01", "c_appointment_time", "11:00",
                "c_new_appointment_time", "15:30");
        // The key inside brackets is id.date or id.time; an unknown id yields an empty string,
        // leaving the trailing "| " alone.
        assertEquals("2024-05-03 10:00 | 2024-06-01 15:30 | ", PluginHost.hashVariables(
                "#appointmentDate.[a1.date]# #appointmentDate.[a1.time]# | #appointmentDate.[a2.date]# "
                + "#appointmentDate.[a2.time]# | #appointmentDate.[missing.date]#"));
    }

    @Test
    void appointmentTypeByTimeIsVisitWhenOnlyVisitHoursCoverTheSlot() throws Exception {
        insertHours();
        // 2024-01-01 is a Monday
        assertEquals("Visit", PluginHost.hashVariables("#appointmentType.[2024-01-01 10:00.doc1]#"));
    }

    @Test
    void appointmentTypeByTimeIsMultipleTmOrEmptyByTheHourTables() throws Exception {
        insertHours();
        // Traced against insertHours: 12:00 is inside both ranges (ends count), giving Multiple;
        // 13:00 only TM; 09:00 visit (starts count); 15:00 neither, so empty; Tuesday has no rows,
        // so empty.
        assertEquals("Multiple|TM|Visit||", PluginHost.hashVariables("#appointmentType.[2024-01-01 12:00.doc1]#|"
                + "#appointmentType.[2024-01-01 13:00.doc1]#|#appointmentType.[2024-01-01 09:00.doc1]#|"
                + "#appointmentType.[2024-01-01 15:00.doc1]#|#appointmentType.[2024-01-02 10:00.doc1]#"));
    }

    /**
     * Visit and TM hours overlap on purpose from 11:00 to 12:00, which is what produces Multiple.
     */
    private static void insertHours() throws Exception {
        insert("app_fd_vip_visit_hours", "id", "v1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "09:00", "c_end_time", "12:00");
        insert("app_fd_vip_tm_hours", "id", "t1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "11:00", "c_end_time", "14:00");
    }

    @Test
    void urlPatientRegIsTheRegistrationLinkFilledFromTheInvite() throws Exception {
        insert("app_fd_vip_invite_patient", "id", "inv1", "c_username", "doc1", "c_email_address", "pat@x.com",
                "c_patient_name", "Pat One", "c_mobile_no", "0812", "c_date_expired", "2024-12-31");
        // The whole link, separators included, is URL-encoded with UTF-8, so spaces in the patient
        // name become '+'; each query parameter is read from the invite row with id inv1.
        assertEquals(URLEncoder.encode("http://203.0.113.10:8080/jw/web/userview/dobbsvip/v/_/patientRegistration"
                + "?doctor=doc1&email=pat@x.com&fullname=Pat One&phone=0812&id_invite=inv1&date_expired=2024-12-31",
                StandardCharsets.UTF_8), PluginHost.hashVariables("#urlPatientReg.[inv1]#"));
    }

    @Test
    void paramUpdateQueryJoinsTheValuesAsSqlLiterals() throws Exception {
        // Values split on ';' are joined with "','" and the outermost quotes are left off, giving
        // a','b.
        assertEquals("a','b", PluginHost.hashVariables("#paramUpdate.[a;b.query]#"));
    }

    @Test
    void paramUpdateSubstypeOneValueAndQuoting() throws Exception {
        // substype yields yes when both values match and no otherwise, oneValue yields the first
        // value, and query doubles a single quote, so O'Neil becomes O''Neil.
        assertEquals("yes no a O''Neil','b", PluginHost.hashVariables("#paramUpdate.[a;a.substype]# "
                + "#paramUpdate.[a;b.substype]# #paramUpdate.[a;b.oneValue]# #paramUpdate.[O'Neil;b.query]#"));
    }

    // ---- 006 DeleteAppointment

    private static void insertAppointment(String id, String patient, String doctor) throws Exception {
        // The patient name embeds the appointment id so a started process can be traced back to
        // the appointment it came from.
        insert("app_fd_vip_appointment", "id", id, "c_patient_name", "Pat " + id, "c_patient_username", patient,
                "c_id_doctor", doctor, "c_clinic_hospital", "Clinic A", "c_appointment_type", "Visit",
                "c_appointment_date", "2024-05-01", "c_appointment_time", "10:00");
    }

    /**
     * The url property is where the action redirects after deleting the given row keys.
     */
    private static DataListActionResult delete(String... keys) {
        return PluginHost.action(P + "DeleteAppointment", map("url", "/jw/web/userview/dobbsvip/appointments"), keys);
    }

    @Test
    void deleteAppointmentDeletesAndStartsOneSendEmailProcessEach() throws Exception {
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "pat1", "c_email_address", "pat1@x.com");
        insert("app_fd_vip_doctor_reg", "id", "dr1", "c_username", "doc1", "c_name", "Dr One");
        insertAppointment("ap1", "pat1", "doc1");
        insertAppointment("ap2", "pat1", "doc1");
        insertAppointment("ap3", "pat1", "doc1");

        DataListActionResult result = delete("ap1", "ap2");

        assertEquals(DataListActionResult.TYPE_REDIRECT, result.getType());
        assertEquals("/jw/web/userview/dobbsvip/appointments", result.getUrl());
        // GROUP_CONCAT returns the one id left after ap1 and ap2 are gone.
        assertEquals("ap3", value("SELECT GROUP_CONCAT(id) FROM app_fd_vip_appointment"));
        List<Map<String, String>> processes = query("SELECT id, processDefId FROM wf_process");
        // Two deleted ids give two sendEmail processes, one each.
        assertEquals(2, processes.size());
        assertEquals("dobbsvip#latest#sendEmail", processes.get(0).get("processDefId"));
        Map<String, String> vars = variables(processes.get(0).get("id"));
        // patient_name is copied from the result itself because the process order is not fixed;
        // the next assertion checks it belongs to one of the two deleted rows.
        assertEquals(map("appointment_date", "2024-05-01", "appointment_time", "10:00", "appointment_type", "Visit",
                "clinic_hospital", "Clinic A", "doctor", "Dr One", "email", "pat1@x.com",
                "patient_name", vars.get("patient_name")), vars);
        assertTrue(vars.get("patient_name").matches("Pat ap[12]"));
    }

    @Test
    void deleteAppointmentSendsNothingForAnIdAlreadyGone() throws Exception {
        // no registration rows: still deleted, the email process starts without details
        insertAppointment("ap1", "nobody", "nodoc");
        // "gone" matches no row, so only ap1 yields a process.
        DataListActionResult result = delete("ap1", "gone");
        assertEquals("/jw/web/userview/dobbsvip/appointments", result.getUrl());
        assertNull(value("SELECT id FROM app_fd_vip_appointment"));
        assertEquals("1", value("SELECT COUNT(*) FROM wf_process"));
        // With no patient registration row the process still starts but carries no email variable.
        assertNull(value("SELECT value FROM wf_process_variable WHERE name = 'email'"));
    }

    /**
     * Sorted by name so a failing comparison prints the variables in order; a repeated name keeps
     * its last value.
     */
    private static Map<String, String> variables(String processId) throws Exception {
        Map<String, String> vars = new java.util.TreeMap<>();
        for (Map<String, String> row : query("SELECT name, value FROM wf_process_variable WHERE processId = ?", processId)) {
            vars.put(row.get("name"), row.get("value"));
        }
        return vars;
    }

    // ---- 007 DoctorPatientAttachmentFilterType

    private static final String FILTER = P + "DoctorPatientAttachmentFilterType";

    @Test
    void attachmentFilterQueryMatchesTheChosenUserOnBothSides() {
        // The filter parameter is "d-list-fn_" plus the filter name, and its value is bound twice,
        // once per side of the OR.
        DataListFilterQueryObject q = PluginHost.filterQuery(FILTER, NONE, "user", map("d-list-fn_user", "doc1"));
        assertEquals("c_uploaded_by = ? OR c_uploaded_to = ?", q.getQuery());
        assertEquals(Arrays.asList("doc1", "doc1"), Arrays.asList(q.getValues()));
        // A value of "-1", an empty value or no parameter at all gives null, meaning no filter is
        // applied.
        assertNull(PluginHost.filterQuery(FILTER, NONE, "user", map("d-list-fn_user", "-1")));
        assertNull(PluginHost.filterQuery(FILTER, NONE, "user", map("d-list-fn_user", "")));
        assertNull(PluginHost.filterQuery(FILTER, NONE, "user", NONE));
    }

    @Test
    void attachmentFilterTemplateNamesTheSelectFromTheListAndKeepsTheValue() {
        // the platform renders filters while serving a request under /jw
        WorkflowUtil.setHttpServletRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> "getContextPath".equals(m.getName()) ? "/jw" : null));
        try {
            String html = PluginHost.filterTemplate(FILTER, map("type", "doctor"), "user", "Doctor",
                    map("d-list-fn_user", "doc1"));
            assertTrue(html.contains("<label for=\"d-list-fn_user\">Doctor</label>"), html);
            assertTrue(html.contains("<select id=\"d-list-fn_user\" name=\"d-list-fn_user\">"), html);
            assertTrue(html.contains("var selected = \"doc1\";"), html);
            // js_string writes the context path as \/jw
            assertTrue(html.contains("fetch(\"\\/jw/web/json/plugin/" + FILTER + "/service?type=doctor\")"), html);
            // With no submitted value the configured defaultValue pat9 is preselected, and the
            // service URL carries the type property.
            String fallback = PluginHost.filterTemplate(FILTER, map("type", "patient", "defaultValue", "pat9"), "user",
                    "Patient", NONE);
            assertTrue(fallback.contains("var selected = \"pat9\";") && fallback.contains("service?type=patient"), fallback);
        } finally {
            // Clearing the request in finally keeps the stub from leaking into later tests on the
            // same thread.
            WorkflowUtil.setHttpServletRequest(null);
        }
    }

    @Test
    void attachmentFilterServiceListsTheSignedInUsersRunningCounterparts() throws Exception {
        for (String user : new String[]{"pat1", "doc1"}) {
            // The stored hash of "pw" lets dataLoader sign in as this user with password "pw".
            insert("dir_user", "id", user, "username", user, "password", StringUtil.md5Base16("pw"), "active", "1");
        }
        insert("app_fd_vip_doctor_reg", "id", "dr1", "c_username", "doc1", "c_name", "Dr One", "c_active", "1");
        insert("app_fd_vip_doctor_reg", "id", "dr2", "c_username", "doc2", "c_name", "Dr Two", "c_active", "1");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "pat1", "c_full_name", "Pat One", "c_active", "1");
        insert("app_fd_vip_patient_reg", "id", "pr2", "c_username", "pat2", "c_full_name", "Pat Two", "c_active", "1");
        LocalDate today = LocalDate.now();
        subscription("s1", "doc1", "pat1", today.minusDays(5), today.plusDays(5), "Active");
        // pat1 with doc2 ended yesterday; pat2 with doc1 is not Active
        subscription("s2", "doc2", "pat1", today.minusDays(30), today.minusDays(1), "Active");
        subscription("s3", "doc1", "pat2", today.minusDays(5), today.plusDays(5), "Expired");

        // For pat1 only s1 is current and Active: s2 ended yesterday and s3 belongs to pat2, so
        // the single entry is doc1.
        assertEquals(List.of("doc1=Dr One"), dataLoader("pat1", "doctor"));
        // doc1 sees pat1 only, because pat2's detail row is Expired.
        assertEquals(List.of("pat1=Pat One"), dataLoader("doc1", "patient"));
    }

    @Test
    void attachmentFilterServiceKeepsQuotesInANameAsJson() throws Exception {
        insert("dir_user", "id", "doc1", "username", "doc1", "password", StringUtil.md5Base16("pw"), "active", "1");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_username", "pat1", "c_full_name", "Siti \"Ani\" Aminah", "c_active", "1");
        subscription("s1", "doc1", "pat1", LocalDate.now().minusDays(5), LocalDate.now().plusDays(5), "Active");

        // Double quotes in the name must come back intact, so the service escapes them in its JSON
        // instead of breaking the parse.
        assertEquals(List.of("pat1=Siti \"Ani\" Aminah"), dataLoader("doc1", "patient"));
    }

    /**
     * One subscription header plus one active detail row whose id is the header id with "d"
     * appended.
     */
    private static void subscription(String id, String doctor, String patient, LocalDate start, LocalDate end,
            String status) throws Exception {
        insert("app_fd_vip_subscription", "id", id, "c_id_doctor", doctor, "c_id_patient", patient);
        insert("app_fd_vip_subscription_det", "id", id + "d", "c_parent_id", id, "c_active", "1", "c_status", status,
                "c_start_date", start.toString(), "c_end_date", end.toString());
    }

    /** The service's entries as id=name. */
    private static List<String> dataLoader(String user, String type) throws Exception {
        // The service reply must be a JSON object holding a dataLoader array of objects with id
        // and name.
        JSONArray entries = new JSONObject(serviceText(FILTER, user, "pw", map("type", type))).getJSONArray("dataLoader");
        List<String> list = new java.util.ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            list.add(entries.getJSONObject(i).getString("id") + "=" + entries.getJSONObject(i).getString("name"));
        }
        return list;
    }

    // ---- J47 property options

    @Test
    void propertyOptionsListEveryPropertyThePluginReads() {
        Map<String, List<String>> expected = Map.of(
                "HideTextfieldValidator", List.of("fieldParameter", "notification"),
                "ValidatorAppointmentHours", List.of("notification"),
                "ValidatorAppointmentSlot", List.of("notification", "validasi_type"),
                "ValidatorAppointmentUsed", List.of("notification_tm", "notification_visit"),
                "PushNotification", List.of("username", "sender_to_recepient", "message", "API_URL_FCM", "AUTH_KEY_FCM"),
                "MobileAlertDatalist", List.of("alert_type", "url", "API_URL_FCM", "AUTH_KEY_FCM"),
                "DeleteAppointment", List.of("label", "confirmation", "url", "href", "target", "hrefParam", "hrefColumn"),
                "DoctorPatientAttachmentFilterType", List.of("type", "defaultValue"));
        // Iterating in sorted order makes failures appear in the same plugin order on every run.
        for (String plugin : new TreeSet<>(expected.keySet())) {
            String options = ((ExtDefaultPlugin) PluginHost.plugin(P + plugin)).getPropertyOptions();
            assertNotNull(options, plugin);
            Set<String> names = new HashSet<>();
            // The options are a JSON array of pages, each with a properties array whose entries
            // carry a name.
            JSONArray pages = new JSONArray(options);
            for (int i = 0; i < pages.length(); i++) {
                JSONArray properties = pages.getJSONObject(i).getJSONArray("properties");
                for (int j = 0; j < properties.length(); j++) {
                    names.add(properties.getJSONObject(j).getString("name"));
                }
            }
            // Only required names are checked: extra properties pass, and the message lists any
            // name a plugin lacks.
            Set<String> missing = new TreeSet<>(expected.get(plugin));
            missing.removeAll(names);
            assertTrue(missing.isEmpty(), plugin + " lacks " + missing);
        }
    }
}
