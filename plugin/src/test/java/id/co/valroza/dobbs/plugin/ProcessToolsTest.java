/*
 * Runs each process tool of the plugin through PluginHost.runTool, as a workflow step would,
 * against rows the test inserts, then reads the tables back to check what the tool wrote. The
 * process id handed to a tool is the id of the row it reads, and the activity id names where
 * activity variables land. Because HostTestSupport empties the tables and reloads the schema
 * before each test, the payment counter starts from its seeded value each time and subscription
 * ids follow from it: a tool that advances the counter from 1 writes subscription 000002. The
 * helpers row, counter and detailsWithAudit carry most checks, and the last test runs nine
 * counter-advancing jobs at once.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joget.commons.util.SecurityUtil;
import org.joget.commons.util.StringUtil;
import org.joget.host.PluginHost;
import org.junit.jupiter.api.Test;

/** J16-J32 (004 process tools): each run as the host runs it, the process id being the row id it reads. */
class ProcessToolsTest extends HostTestSupport {

    /**
     * Tools are named by simple class name and loaded from this package.
     */
    private static final String PKG = "id.co.valroza.dobbs.plugin.";
    /**
     * Expected base of the doctor link; it is compared literally and is not the port the test
     * server bound.
     */
    private static final String DOCTOR_LINK = "http://127.0.0.1:8067/jw/web/userview/dobbsvip/doctor_registration";
    private static final String PATIENT_LINK = "http://127.0.0.1:8067/jw/web/userview/dobbsvip/patient_registration";

    /**
     * Every tool run through here gets no properties and activity id act1; only the link tests
     * pick their own activity ids to read the url variable back.
     */
    private static void run(String tool, String processId) {
        PluginHost.runTool(PKG + tool, map(), processId, "act1");
    }

    private static Map<String, String> row(String sql, Object... params) throws Exception {
        List<Map<String, String>> rows = query(sql, params);
        // Fails unless exactly one row matches, with the SQL as the message, so a duplicate row
        // shows up as well as a missing one.
        assertEquals(1, rows.size(), sql);
        return rows.get(0);
    }

    private static String counter() throws Exception {
        // The counter the subscription tools advance; the tests show it holds the last number
        // used, e.g. 41 before a run gives subscription 000042 and leaves 42.
        return value("SELECT value FROM app_env_variable WHERE appId = 'dobbsvip' AND id = 'counter_payment_ref'");
    }

    /** The detail rows of a subscription, each checked to have its audit row (id in c_id_audit_trail). */
    private static List<Map<String, String>> detailsWithAudit(String parentId) throws Exception {
        List<Map<String, String>> details = query("SELECT * FROM app_fd_vip_subscription_det WHERE c_parent_id = ?", parentId);
        // An empty list passes without checks, and callers that take get(0) then fail on the
        // index.
        for (Map<String, String> d : details) {
            // The detail's c_id_audit_trail must point at exactly one audit row whose c_parent_id
            // leads back to the detail, so the link is checked both ways.
            Map<String, String> audit = row("SELECT * FROM app_fd_vip_audit_trail_subs WHERE id = ?", d.get("c_id_audit_trail"));
            assertEquals(d.get("id"), audit.get("c_parent_id"));
            assertEquals("Insert Subscription", audit.get("c_activity_name"));
        }
        return details;
    }

    private static void insertDoctorReg(String id, String username, String loginStatus) throws Exception {
        // Passwords are stored encrypted with SecurityUtil, as the registration form holds them;
        // loginStatus picks the branch: admin approves, another value only activates, empty leaves
        // the registration row alone.
        insert("app_fd_vip_doctor_reg", "id", id, "c_name", "Dr Ali", "c_password", SecurityUtil.encrypt("s3cret"),
                "c_password_confirm", SecurityUtil.encrypt("s3cret"), "c_email", "ali@x.my", "c_username", username,
                "c_personal_telephone", "0123", "c_login_status", loginStatus, "c_id_invite", "inv-" + id);
        // The invite row starts as New so the test can see the tool flip it to Submitted.
        insert("app_fd_vip_invite_doctor", "id", "inv-" + id, "c_register_flag", "New");
    }

    // ---- one test a job ----

    @Test
    void checkNewAppointmentScheduleMovesPendingDateAndTime() throws Exception {
        insert("app_fd_vip_appointment", "id", "apt1", "c_appointment_date", "01-01-2030", "c_appointment_time", "09:00",
                "c_new_appointment_date", "05-01-2030", "c_new_appointment_time", "10:30");
        // The tool moves the pending date and time into the current ones and clears the pending
        // fields to empty strings, not NULL.
        run("CheckNewAppointmentSchedule", "apt1");
        Map<String, String> a = row("SELECT * FROM app_fd_vip_appointment WHERE id = 'apt1'");
        assertEquals(List.of("05-01-2030", "10:30", "", ""), List.of(a.get("c_appointment_date"),
                a.get("c_appointment_time"), a.get("c_new_appointment_date"), a.get("c_new_appointment_time")));
    }

    @Test
    void doctorRegistrationCreatesUserAndApprovesRegistration() throws Exception {
        // Signed in as admin; the test expects createdBy on the new VIP user to be this user.
        signIn("admin");
        insertDoctorReg("reg1", "drali", "admin");
        run("DoctorRegistration", "reg1");

        Map<String, String> u = row("SELECT * FROM dir_user WHERE id = 'drali'");
        // dir_user gets the plain password hashed with md5Base16, an empty last name and active 1,
        // while the VIP user copy keeps the password encrypted.
        assertEquals(List.of("drali", "Dr Ali", "", "ali@x.my", "1", StringUtil.md5Base16("s3cret")), List.of(u.get("username"),
                u.get("firstName"), u.get("lastName"), u.get("email"), u.get("active"), u.get("password")));
        assertEquals("doctor", value("SELECT groupId FROM dir_user_group WHERE userId = 'drali'"));
        assertEquals("ROLE_USER", value("SELECT roleId FROM dir_user_role WHERE userId = 'drali'"));

        Map<String, String> v = row("SELECT * FROM app_fd_vip_user WHERE id = 'drali'");
        assertEquals(List.of("drali", "Dr Ali", "ali@x.my", "0123", "1", "ROLE_USER", "doctor", "admin", "Admin Admin"),
                List.of(v.get("c_username"), v.get("c_name"), v.get("c_email"), v.get("c_phone"), v.get("c_active"),
                        v.get("c_role"), v.get("c_groups"), v.get("createdBy"), v.get("createdByName")));
        assertEquals("s3cret", SecurityUtil.decrypt(v.get("c_password")));
        assertEquals("s3cret", SecurityUtil.decrypt(v.get("c_password_confirm")));

        Map<String, String> reg = row("SELECT * FROM app_fd_vip_doctor_reg WHERE id = 'reg1'");
        // Login status admin is what sets Approved; with another status the registration is only
        // activated.
        assertEquals("Approved", reg.get("c_status_approval"));
        assertEquals("1", reg.get("c_active"));
        assertEquals("Submitted", value("SELECT c_register_flag FROM app_fd_vip_invite_doctor WHERE id = 'inv-reg1'"));
    }

    @Test
    void generateLinkDoctorStoresEncodedLinkInActivityVariable() throws Exception {
        insert("app_fd_vip_invite_doctor", "id", "inv1", "c_doctor_name", "Dr Ali", "c_email_address", "ali@x.my",
                "c_mobile_no", "0123", "c_nric", "800101", "c_mmc", "M55");
        PluginHost.runTool(PKG + "GenerateLinkDoctor", map(), "inv1", "actD");
        String url = value("SELECT value FROM wf_activity_variable WHERE activityId = 'actD' AND name = 'url'");
        // No raw question mark means the whole link, query included, is percent-encoded before it
        // is stored; decoding gives back the plain link.
        assertFalse(url.contains("?"));
        assertEquals(DOCTOR_LINK + "?name=Dr Ali&email=ali@x.my&personal_telephone=0123&mykad_no=800101&mmc_no=M55&id_invite=inv1",
                URLDecoder.decode(url, StandardCharsets.UTF_8));
    }

    @Test
    void generateLinkPatientStoresEncodedLinkInActivityVariable() throws Exception {
        insert("app_fd_vip_invite_patient", "id", "inv2", "c_username", "drali", "c_email_address", "p@x.my",
                "c_patient_name", "Siti", "c_mobile_no", "0199", "c_date_expired", "2030-01-01");
        PluginHost.runTool(PKG + "GenerateLinkPatient", map(), "inv2", "actP");
        String url = value("SELECT value FROM wf_activity_variable WHERE activityId = 'actP' AND name = 'url'");
        assertFalse(url.contains("?"));
        assertEquals(PATIENT_LINK + "?doctor=drali&email=p@x.my&fullname=Siti&phone=0199&id_invite=inv2&date_expired=2030-01-01",
                URLDecoder.decode(url, StandardCharsets.UTF_8));
    }

    @Test
    void insertToSubscriptionCreatesReferralSubscriptionWithNextPaymentRef() throws Exception {
        signIn("admin");
        // Seeding 41 shows the arithmetic: the tool adds one and pads to six digits, giving id
        // 000042 and leaving 42 stored.
        update("UPDATE app_env_variable SET value = '41' WHERE id = 'counter_payment_ref'");
        insert("app_fd_vip_patient_referral", "id", "ref1", "c_id_doctor", "drali", "c_id_patient", "siti",
                "c_patient_name", "Siti", "c_clinic_hospital", "KL Clinic");
        run("InsertToSubscription", "ref1");

        Map<String, String> s = row("SELECT * FROM app_fd_vip_subscription");
        // createdBy is admin from signIn, since the referral row carries no creator.
        assertEquals(List.of("000042", "drali", "siti", "Siti", "KL Clinic", "admin"), List.of(s.get("id"),
                s.get("c_id_doctor"), s.get("c_id_patient"), s.get("c_patient_name"), s.get("c_clinic_hospital"), s.get("createdBy")));
        List<Map<String, String>> details = detailsWithAudit("000042");
        assertEquals(1, details.size());
        assertEquals("Referral", details.get(0).get("c_status"));
        assertEquals("1", details.get(0).get("c_active"));
        assertEquals("42", counter());
    }

    @Test
    void newSubscriptionPatientCreatesTrialOrNotPaidDetail() throws Exception {
        insert("app_fd_vip_patient_subs", "id", "ps1", "createdBy", "siti", "createdByName", "Siti A", "c_charges", "0",
                "c_id_doctor", "drali", "c_patient_name", "Siti", "c_subscription_type", "TRIAL",
                "c_clinic_hospital", "KL Clinic", "c_id_patient", "siti");
        insert("app_fd_vip_patient_subs", "id", "ps2", "c_charges", "300", "c_subscription_type", "GOLD");
        run("NewSubscriptionPatient", "ps1");
        // Two runs from the seeded counter 1 give ids 000002 and 000003 and leave 3 stored; ps2
        // has no doctor or patient columns and still gets a subscription.
        run("NewSubscriptionPatient", "ps2");

        Map<String, String> s = row("SELECT * FROM app_fd_vip_subscription WHERE id = '000002'");
        assertEquals(List.of("drali", "siti", "Siti", "KL Clinic", "siti", "Siti A"), List.of(s.get("c_id_doctor"),
                s.get("c_id_patient"), s.get("c_patient_name"), s.get("c_clinic_hospital"), s.get("createdBy"), s.get("createdByName")));
        Map<String, String> trial = detailsWithAudit("000002").get(0);
        // ps1, type TRIAL with charge 0, gets a Trial detail; ps2, GOLD at 300, gets Not Paid.
        assertEquals(List.of("Trial", "TRIAL", "0", "1"), List.of(trial.get("c_status"), trial.get("c_subscription_type"),
                trial.get("c_charges"), trial.get("c_active")));
        Map<String, String> notPaid = detailsWithAudit("000003").get(0);
        assertEquals(List.of("Not Paid", "GOLD", "300"), List.of(notPaid.get("c_status"),
                notPaid.get("c_subscription_type"), notPaid.get("c_charges")));
        assertEquals("3", counter());
    }

    /**
     * Returns the expected transaction id: today's date as ddMMyy, the master code VIP and a
     * four-digit count of payments paid today, which is 0001 because this payment is the only one.
     */
    private static String insertPayment(String detailActive, String subsType) throws Exception {
        // Master subscription keyed by the type; its code VIP goes into the transaction id.
        insert("app_fd_vip_mst_subscription", "id", subsType, "c_code", "VIP", "c_total_day", "30");
        // detailActive picks the branch: 1 updates det1 in place, 2 switches det1 off and adds a
        // new active detail under parent 000005.
        insert("app_fd_vip_subscription_det", "id", "det1", "c_parent_id", "000005", "c_status", "Not Paid",
                "c_active", detailActive);
        // Dated today so it counts as today's first payment in the transaction id.
        insert("app_fd_vip_payment", "id", "pay1", "c_date_paid", LocalDate.now().toString(), "c_subscription_type", subsType,
                "c_charges", "100", "c_payment_ref", "000005", "c_subscription_det_id", "det1");
        // counted with the payment itself: one payment paid today
        return LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyy")) + "VIP0001";
    }

    @Test
    void patientMakePaymentMarksActiveDetailPaid() throws Exception {
        String transactionId = insertPayment("1", "M1");
        run("PatientMakePayment", "pay1");
        // With active 1, det1 itself takes Paid plus the payment's type and charges and stays
        // active.
        Map<String, String> d = row("SELECT * FROM app_fd_vip_subscription_det WHERE id = 'det1'");
        assertEquals(List.of("Paid", "M1", "100", "1"), List.of(d.get("c_status"), d.get("c_subscription_type"),
                d.get("c_charges"), d.get("c_active")));
        Map<String, String> p = row("SELECT * FROM app_fd_vip_payment WHERE id = 'pay1'");
        assertEquals(transactionId, p.get("c_transaction_id"));
        // The payment keeps pointing at det1 because no new detail was made.
        assertEquals("det1", p.get("c_subscription_det_id"));
    }

    @Test
    void patientRegistrationCreatesPatientAndSubscription() throws Exception {
        signIn("admin");
        // The registration starts inactive with c_active 0; the tool sets it to 1 after creating
        // the user.
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_full_name", "Siti", "c_password", SecurityUtil.encrypt("pw1"),
                "c_confirm_password", SecurityUtil.encrypt("pw1"), "c_email_address", "p@x.my", "c_charges", "300",
                "c_subscription_type", "GOLD", "c_mobile_phone_number", "0199", "c_id_doctor", "drali",
                "c_clinic_hospital", "KL Clinic", "c_id_invite", "inv2", "c_username", "siti", "c_active", "0");
        insert("app_fd_vip_invite_patient", "id", "inv2", "c_register_flag", "New");
        run("PatientRegistration", "pr1");

        Map<String, String> u = row("SELECT * FROM dir_user WHERE id = 'siti'");
        assertEquals(List.of("Siti", "p@x.my", "1", StringUtil.md5Base16("pw1")),
                List.of(u.get("firstName"), u.get("email"), u.get("active"), u.get("password")));
        assertEquals("patient", value("SELECT groupId FROM dir_user_group WHERE userId = 'siti'"));
        assertEquals("ROLE_USER", value("SELECT roleId FROM dir_user_role WHERE userId = 'siti'"));
        Map<String, String> v = row("SELECT * FROM app_fd_vip_user WHERE id = 'siti'");
        assertEquals(List.of("Siti", "0199", "patient", "pw1"), List.of(v.get("c_name"), v.get("c_phone"), v.get("c_groups"),
                SecurityUtil.decrypt(v.get("c_password"))));

        // Counter seeded at 1, so one run writes 000002 and leaves 2 stored.
        Map<String, String> s = row("SELECT * FROM app_fd_vip_subscription WHERE id = '000002'");
        assertEquals(List.of("drali", "siti", "Siti", "KL Clinic"), List.of(s.get("c_id_doctor"), s.get("c_id_patient"),
                s.get("c_patient_name"), s.get("c_clinic_hospital")));
        Map<String, String> d = detailsWithAudit("000002").get(0);
        assertEquals(List.of("Not Paid", "GOLD", "300", "1"), List.of(d.get("c_status"), d.get("c_subscription_type"),
                d.get("c_charges"), d.get("c_active")));
        assertEquals("Submitted", value("SELECT c_register_flag FROM app_fd_vip_invite_patient WHERE id = 'inv2'"));
        assertEquals("1", value("SELECT c_active FROM app_fd_vip_patient_reg WHERE id = 'pr1'"));
        assertEquals("2", counter());
    }

    @Test
    void updateDataDeletesTheDetailRowItNames() throws Exception {
        // The tool deletes this exact detail id whatever the process id; p1 names no row, and the
        // other detail must survive.
        insert("app_fd_vip_subscription_det", "id", "130d9d42-5727-4799-9887-0057c075ae30", "c_status", "Paid");
        insert("app_fd_vip_subscription_det", "id", "other", "c_status", "Paid");
        run("UpdateData", "p1");
        // Map.of compares by content with the row map, so the single id column must equal other.
        assertEquals(List.of(Map.of("id", "other")), query("SELECT id FROM app_fd_vip_subscription_det"));
    }

    @Test
    void updateDoctorProfileUpdatesDirectoryAndVipUser() throws Exception {
        insert("dir_user", "id", "drali", "username", "drali", "password", "old", "firstName", "Old", "lastName", "",
                "email", "old@x.my", "active", "1");
        insert("dir_user_group", "userId", "drali", "groupId", "doctor");
        insert("app_fd_vip_user", "id", "drali", "c_name", "Old", "c_email", "old@x.my", "c_active", "1", "c_password", "old");
        // The registration carries c_active 0 so the test can see it copied into both dir_user and
        // the VIP user.
        insert("app_fd_vip_doctor_reg", "id", "reg1", "c_name", "Dr Ali", "c_password", SecurityUtil.encrypt("new1"),
                "c_password_confirm", SecurityUtil.encrypt("new1"), "c_username", "drali", "c_email", "ali@x.my", "c_active", "0");
        run("UpdateDoctorProfile", "reg1");

        Map<String, String> u = row("SELECT * FROM dir_user WHERE id = 'drali'");
        assertEquals(List.of("Dr Ali", "ali@x.my", "0", StringUtil.md5Base16("new1")),
                List.of(u.get("firstName"), u.get("email"), u.get("active"), u.get("password")));
        // The existing group row is still there after the update.
        assertEquals("doctor", value("SELECT groupId FROM dir_user_group WHERE userId = 'drali'"));
        Map<String, String> v = row("SELECT * FROM app_fd_vip_user WHERE id = 'drali'");
        assertEquals(List.of("Dr Ali", "ali@x.my", "0", "new1", "new1"), List.of(v.get("c_name"), v.get("c_email"),
                v.get("c_active"), SecurityUtil.decrypt(v.get("c_password")), SecurityUtil.decrypt(v.get("c_password_confirm"))));
    }

    @Test
    void updatePatientProfileUpdatesDirectoryAndVipUser() throws Exception {
        insert("dir_user", "id", "siti", "username", "siti", "password", "old", "firstName", "Old", "lastName", "",
                "email", "old@x.my", "active", "1");
        insert("app_fd_vip_user", "id", "siti", "c_name", "Old", "c_email", "old@x.my", "c_active", "1", "c_password", "old");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_full_name", "Siti A", "c_password", SecurityUtil.encrypt("new2"),
                "c_confirm_password", SecurityUtil.encrypt("new2"), "c_username", "siti", "c_email_address", "s@x.my", "c_active", "1");
        // Patient registrations use c_full_name and c_email_address where the doctor form uses
        // c_name and c_email.
        run("UpdatePatientProfile", "pr1");

        Map<String, String> u = row("SELECT * FROM dir_user WHERE id = 'siti'");
        assertEquals(List.of("Siti A", "s@x.my", "1", StringUtil.md5Base16("new2")),
                List.of(u.get("firstName"), u.get("email"), u.get("active"), u.get("password")));
        Map<String, String> v = row("SELECT * FROM app_fd_vip_user WHERE id = 'siti'");
        // Both VIP password fields hold the registration's new password, checked after decrypting.
        assertEquals(List.of("Siti A", "s@x.my", "1", "new2", "new2"), List.of(v.get("c_name"), v.get("c_email"),
                v.get("c_active"), SecurityUtil.decrypt(v.get("c_password")), SecurityUtil.decrypt(v.get("c_password_confirm"))));
    }

    @Test
    void updateStructureSubscriptionCopiesEachSubscriptionIntoDetail() throws Exception {
        insert("app_fd_vip_subscription", "id", "000007", "dateCreated", "2024-03-01 10:00:00", "createdBy", "siti",
                "createdByName", "Siti A", "c_charges", "300", "c_subscription_type", "GOLD", "c_status", "Paid",
                "c_start_date", "2024-03-01", "c_end_date", "2024-03-31");
        insert("app_fd_vip_subscription", "id", "000008", "c_status", "Expired");
        // The tool works on all subscriptions; the process id x names no row.
        run("UpdateStructureSubscription", "x");

        Map<String, String> d = detailsWithAudit("000007").get(0);
        // Each copied detail takes type, charges, status, dates and creator fields from its
        // subscription; status Paid gives active 1.
        assertEquals(List.of("GOLD", "300", "Paid", "1", "2024-03-01", "2024-03-31", "siti", "Siti A", "2024-03-01 10:00:00"),
                List.of(d.get("c_subscription_type"), d.get("c_charges"), d.get("c_status"), d.get("c_active"),
                        d.get("c_start_date"), d.get("c_end_date"), d.get("createdBy"), d.get("createdByName"), d.get("dateCreated")));
        Map<String, String> expired = detailsWithAudit("000008").get(0);
        // An Expired subscription gives active 2 instead of 1.
        assertEquals("2", expired.get("c_active"));
        // One audit row per copied subscription, two here.
        assertEquals(2, query("SELECT id FROM app_fd_vip_audit_trail_subs").size());
    }

    // ---- rules and branches ----

    @Test
    void checkNewAppointmentScheduleLeavesUnsetPartsAlone() throws Exception {
        insert("app_fd_vip_appointment", "id", "apt1", "c_appointment_date", "01-01-2030", "c_appointment_time", "09:00",
                "c_new_appointment_date", "05-01-2030", "c_new_appointment_time", "");
        insert("app_fd_vip_appointment", "id", "apt2", "c_appointment_date", "01-01-2030", "c_appointment_time", "09:00");
        run("CheckNewAppointmentSchedule", "apt1");
        run("CheckNewAppointmentSchedule", "apt2");
        Map<String, String> a = row("SELECT * FROM app_fd_vip_appointment WHERE id = 'apt1'");
        assertEquals(List.of("05-01-2030", "09:00"), List.of(a.get("c_appointment_date"), a.get("c_appointment_time")));
        Map<String, String> b = row("SELECT * FROM app_fd_vip_appointment WHERE id = 'apt2'");
        assertEquals(List.of("01-01-2030", "09:00"), List.of(b.get("c_appointment_date"), b.get("c_appointment_time")));
        // With no pending fields at all the row is untouched and the pending date stays NULL
        // rather than becoming empty.
        assertNull(b.get("c_new_appointment_date"));
    }

    @Test
    void doctorRegistrationKeepsExistingDirectoryUserAndOnlyActivatesNonAdminRegistration() throws Exception {
        // An existing directory user is not overwritten: its password, name and inactive flag
        // stay.
        insert("dir_user", "id", "drali", "username", "drali", "password", "keep", "firstName", "Kept", "active", "0");
        // Login status doctor and no sign-in: the registration is activated but not approved.
        insertDoctorReg("reg1", "drali", "doctor");
        run("DoctorRegistration", "reg1");

        Map<String, String> u = row("SELECT * FROM dir_user WHERE id = 'drali'");
        assertEquals(List.of("keep", "Kept", "0"), List.of(u.get("password"), u.get("firstName"), u.get("active")));
        // No group row is added when the directory user already existed.
        assertNull(value("SELECT groupId FROM dir_user_group WHERE userId = 'drali'"));
        // The VIP user record is still written from the registration.
        assertEquals("Dr Ali", value("SELECT c_name FROM app_fd_vip_user WHERE id = 'drali'"));
        Map<String, String> reg = row("SELECT * FROM app_fd_vip_doctor_reg WHERE id = 'reg1'");
        assertNull(reg.get("c_status_approval"));
        assertEquals("1", reg.get("c_active"));
        assertEquals("Submitted", value("SELECT c_register_flag FROM app_fd_vip_invite_doctor WHERE id = 'inv-reg1'"));

        // no login status: the registration row is left as it was
        insertDoctorReg("reg2", "drbob", "");
        // An empty login status still creates the directory user but leaves c_active on the
        // registration NULL.
        run("DoctorRegistration", "reg2");
        assertEquals("drbob", value("SELECT username FROM dir_user WHERE id = 'drbob'"));
        assertNull(value("SELECT c_active FROM app_fd_vip_doctor_reg WHERE id = 'reg2'"));
    }

    @Test
    void generateLinkWithoutInviteRowKeepsDashDefaults() throws Exception {
        // Process id missing names no invite row, so each field falls back to a dash.
        PluginHost.runTool(PKG + "GenerateLinkDoctor", map(), "missing", "actD");
        PluginHost.runTool(PKG + "GenerateLinkPatient", map(), "missing", "actP");
        // The doctor link still carries the process id as id_invite, while the patient link has a
        // dash there as well.
        assertEquals(DOCTOR_LINK + "?name=-&email=-&personal_telephone=-&mykad_no=-&mmc_no=-&id_invite=missing",
                URLDecoder.decode(value("SELECT value FROM wf_activity_variable WHERE activityId = 'actD'"), StandardCharsets.UTF_8));
        assertEquals(PATIENT_LINK + "?doctor=-&email=-&fullname=-&phone=-&id_invite=-&date_expired=-",
                URLDecoder.decode(value("SELECT value FROM wf_activity_variable WHERE activityId = 'actP'"), StandardCharsets.UTF_8));
    }

    @Test
    void patientMakePaymentReplacesInactiveDetailWithNewActiveOne() throws Exception {
        // Active 2 on det1 takes the replace branch.
        String transactionId = insertPayment("2", "M1");
        run("PatientMakePayment", "pay1");

        // The old detail is switched off to 0 and keeps its Not Paid status.
        assertEquals("0", value("SELECT c_active FROM app_fd_vip_subscription_det WHERE id = 'det1'"));
        assertEquals("Not Paid", value("SELECT c_status FROM app_fd_vip_subscription_det WHERE id = 'det1'"));
        // The only other detail is the one the tool added; row fails if it made none or more than
        // one.
        Map<String, String> fresh = row("SELECT * FROM app_fd_vip_subscription_det WHERE id <> 'det1'");
        assertEquals(List.of("000005", "Paid", "M1", "100", "1"), List.of(fresh.get("c_parent_id"), fresh.get("c_status"),
                fresh.get("c_subscription_type"), fresh.get("c_charges"), fresh.get("c_active")));
        Map<String, String> audit = row("SELECT * FROM app_fd_vip_audit_trail_subs WHERE id = ?", fresh.get("c_id_audit_trail"));
        assertEquals(fresh.get("id"), audit.get("c_parent_id"));
        Map<String, String> p = row("SELECT * FROM app_fd_vip_payment WHERE id = 'pay1'");
        assertEquals(transactionId, p.get("c_transaction_id"));
        // The payment now points at the new detail instead of det1.
        assertEquals(fresh.get("id"), p.get("c_subscription_det_id"));
    }

    @Test
    void patientMakePaymentTrialTypeAndUnknownDetail() throws Exception {
        // the trial code as subscription type gives a Trial detail
        insertPayment("2", "TRIAL");
        // With type TRIAL the new detail is Trial instead of Paid.
        run("PatientMakePayment", "pay1");
        assertEquals("Trial", value("SELECT c_status FROM app_fd_vip_subscription_det WHERE id <> 'det1'"));

        // a detail that is neither active "1" nor "2": nothing is written
        update("UPDATE app_fd_vip_payment SET c_transaction_id = NULL, c_subscription_det_id = 'det1'");
        update("UPDATE app_fd_vip_subscription_det SET c_active = '0'");
        run("PatientMakePayment", "pay1");
        // Active 0 matches neither branch, so no transaction id is written and no detail is added,
        // leaving the two from the first run.
        assertNull(value("SELECT c_transaction_id FROM app_fd_vip_payment WHERE id = 'pay1'"));
        assertEquals(2, query("SELECT id FROM app_fd_vip_subscription_det").size());
    }

    @Test
    void patientRegistrationTrialTypeAndExistingDirectoryUser() throws Exception {
        // The existing directory user siti is kept as it is.
        insert("dir_user", "id", "siti", "username", "siti", "password", "keep", "firstName", "Kept", "active", "1");
        insert("app_fd_vip_patient_reg", "id", "pr1", "c_full_name", "Siti", "c_password", SecurityUtil.encrypt("pw1"),
                "c_confirm_password", SecurityUtil.encrypt("pw1"), "c_subscription_type", "TRIAL", "c_username", "siti");
        run("PatientRegistration", "pr1");
        assertEquals(List.of("keep", "Kept"), List.of(value("SELECT password FROM dir_user WHERE id = 'siti'"),
                value("SELECT firstName FROM dir_user WHERE id = 'siti'")));
        // With the counter untouched the single run writes 000002, and type TRIAL gives a Trial
        // detail.
        assertEquals("Trial", value("SELECT c_status FROM app_fd_vip_subscription_det WHERE c_parent_id = '000002'"));
        assertEquals("Siti", value("SELECT c_name FROM app_fd_vip_user WHERE id = 'siti'"));
    }

    @Test
    void updateDoctorProfileWithoutDirectoryUserUpdatesOnlyVipUser() throws Exception {
        insert("app_fd_vip_user", "id", "drali", "c_name", "Old", "c_password", "old");
        insert("app_fd_vip_doctor_reg", "id", "reg1", "c_name", "Dr Ali", "c_password", SecurityUtil.encrypt("new1"),
                "c_password_confirm", SecurityUtil.encrypt("new1"), "c_username", "drali", "c_email", "ali@x.my", "c_active", "1");
        run("UpdateDoctorProfile", "reg1");
        // No directory user is created when none exists.
        assertNull(value("SELECT id FROM dir_user WHERE id = 'drali'"));
        Map<String, String> v = row("SELECT * FROM app_fd_vip_user WHERE id = 'drali'");
        // The VIP user still gets the new name and password.
        assertEquals(List.of("Dr Ali", "new1"), List.of(v.get("c_name"), SecurityUtil.decrypt(v.get("c_password"))));
    }

    // J20, J22, J24 rule: runs of the three tools that advance the counter, all at once, each take their own
    // payment reference.
    @Test
    void concurrentRunsTakeDistinctPaymentRefs() throws Exception {
        // Nine jobs: three runs of each of the three counter-advancing tools, each run with its
        // own source row.
        List<Callable<Object>> runs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String n = String.valueOf(i);
            // Each job has its own patient id (r, s or p plus the index), so the DISTINCT count at
            // the end can tell the subscriptions apart.
            insert("app_fd_vip_patient_referral", "id", "ref" + n, "c_id_patient", "r" + n);
            insert("app_fd_vip_patient_subs", "id", "ps" + n, "c_id_patient", "s" + n, "c_subscription_type", "GOLD");
            insert("app_fd_vip_patient_reg", "id", "pr" + n, "c_username", "p" + n, "c_password", SecurityUtil.encrypt("pw"),
                    "c_confirm_password", SecurityUtil.encrypt("pw"), "c_subscription_type", "GOLD");
            for (String[] job : new String[][] {{"InsertToSubscription", "ref"}, {"NewSubscriptionPatient", "ps"}, {"PatientRegistration", "pr"}}) {
                // Both n and the loop variable job are effectively final, so each lambda keeps its
                // own tool and row id.
                runs.add(() -> {
                    run(job[0], job[1] + n);
                    return null;
                });
            }
        }
        // One thread per job, so all nine can wait on the latch at the same time instead of some
        // starting after others finish.
        ExecutorService pool = Executors.newFixedThreadPool(runs.size());
        // The latch releases every job at once so their counter reads overlap.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Object>> done = new ArrayList<>();
        for (Callable<Object> r : runs) {
            done.add(pool.submit(() -> {
                start.await();
                return r.call();
            }));
        }
        start.countDown();
        try {
            for (Future<Object> f : done) {
                // get rethrows a failed run as ExecutionException and fails the test; the finally
                // block shuts the pool down either way.
                f.get();
            }
        } finally {
            pool.shutdown();
        }
        // Seeded 1 plus nine increments gives 10; a run that reused a number would leave it lower.
        assertEquals("10", counter());
        assertEquals(9, query("SELECT id FROM app_fd_vip_subscription").size());
        // Nine distinct patients across nine rows means no run overwrote another's subscription.
        assertEquals(9, query("SELECT DISTINCT c_id_patient FROM app_fd_vip_subscription").size());
        // Nine distinct parents among the details means each subscription got its own detail row.
        assertEquals(9, query("SELECT DISTINCT c_parent_id FROM app_fd_vip_subscription_det").size());
    }
}
