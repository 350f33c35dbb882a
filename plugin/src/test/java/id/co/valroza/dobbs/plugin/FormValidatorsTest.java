/*
 * Runs each form validator through PluginHost.validate with its properties, the submitted field
 * values and the field under validation, then checks the returned Validation's passed flag and
 * field-to-message errors map. Rows seeded by the helpers store dates as yyyy-MM-dd, while
 * submitted form dates use dd-MM-yyyy, so each validator must convert between the two. Every date
 * is built relative to TODAY, so stored periods and slots stay current on whichever day the tests
 * run.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.joget.host.PluginHost;
import org.joget.host.PluginHost.Validation;
import org.junit.jupiter.api.Test;

/** J1-J6: the 001 form validators, run as the host runs them on a submitted form. */
class FormValidatorsTest extends HostTestSupport {

    private static final String P = "id.co.valroza.dobbs.plugin.";
    /**
     * Pattern of the dates a form submits, unlike the ISO dates stored in the seeded rows.
     */
    private static final DateTimeFormatter FORM = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final LocalDate TODAY = LocalDate.now();

    private static Validation validate(String plugin, Map<String, String> props, Map<String, String> fields,
            String field) {
        return PluginHost.validate(P + plugin, props, fields, field);
    }

    /**
     * The errors map must hold exactly this one field and message; any extra error fails the
     * assertion too.
     */
    private static void assertFails(Validation v, String field, String message) {
        assertFalse(v.passed);
        assertEquals(map(field, message), v.errors);
    }

    private static void assertPasses(Validation v) {
        // Both the flag and an empty errors map are required, and the supplier prints the errors
        // when it fails.
        assertTrue(v.passed, () -> "errors: " + v.errors);
        assertTrue(v.errors.isEmpty());
    }

    private static String form(LocalDate date) {
        return date.format(FORM);
    }

    /** A subscription of patient with doctor and one detail row (dates yyyy-MM-dd). */
    private static void subscription(String id, String patient, String doctor, String active, LocalDate start,
            LocalDate end, String type) throws Exception {
        // type holds the master subscription id (e.g. "gold") whose per-month allowances the quota
        // validator reads.
        insert("app_fd_vip_subscription", "id", id, "c_id_patient", patient, "c_id_doctor", doctor);
        // The detail id is the header id plus "-det", and active is "1" for a current detail.
        insert("app_fd_vip_subscription_det", "id", id + "-det", "c_parent_id", id, "c_active", active,
                "c_start_date", start.toString(), "c_end_date", end.toString(), "c_subscription_type", type);
    }

    private static void appointment(String id, String type, String status, LocalDate date) throws Exception {
        // Every appointment belongs to patient pat1 and doctor doc1, matching the fields the quota
        // tests submit.
        insert("app_fd_vip_appointment", "id", id, "c_patient_username", "pat1", "c_id_doctor", "doc1",
                "c_appointment_type", type, "c_status_appointment", status, "c_appointment_date", date.toString());
    }

    private static void slot(String id, String doctor, LocalDate from, LocalDate to, String timeFrom, String timeTo,
            String type) throws Exception {
        insert("app_fd_vip_appointment_slot", "id", id, "c_id_doctor", doctor, "c_date_from", from.toString(),
                "c_date_to", to.toString(), "c_time_from", timeFrom, "c_time_to", timeTo, "c_appointment_type", type);
    }

    // J1
    @Test
    void hideTextfieldRequiresFieldWhileControllingFieldHasValue() {
        // fieldParameter names the controlling field whose value makes the validated field
        // required.
        Map<String, String> props = map("fieldParameter", "has_referral", "notification", "Fill in the referral");
        assertFails(validate("HideTextfieldValidator", props, map("has_referral", "yes", "referral", ""), "referral"),
                "referral", "Fill in the referral");
        assertPasses(validate("HideTextfieldValidator", props, map("has_referral", "yes", "referral", "Dr. A"),
                "referral"));
    }

    @Test
    void hideTextfieldFallsBackToDefaultMessageAndIsOffWhileControllingFieldEmpty() {
        Map<String, String> props = map("fieldParameter", "has_referral");
        // An absent referral value counts as empty, and with no notification the default message
        // is used.
        assertFails(validate("HideTextfieldValidator", props, map("has_referral", "yes"), "referral"),
                "referral", "Missing required value");
        // When the controlling field is empty or absent the rule is off and an empty referral
        // passes.
        assertPasses(validate("HideTextfieldValidator", props, map("has_referral", "", "referral", ""), "referral"));
        assertPasses(validate("HideTextfieldValidator", props, map("referral", ""), "referral"));
    }

    // J2
    @Test
    void appointmentHoursRejectsVisitSlotInsideTmHours() throws Exception {
        insert("app_fd_vip_tm_hours", "id", "tm1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "09:00", "c_end_time", "12:00");
        // Visit 10:00-11:00 falls inside Monday TM hours 09:00-12:00; the trailing space is part
        // of the expected message.
        Validation v = validate("ValidatorAppointmentHours", map(), map("start_time", "10:00", "end_time", "11:00",
                "id_doctor", "doc1", "day", "Monday", "appointment_type", "Visit"), "start_time");
        assertFails(v, "start_time", "The time you selected will overlap with telemedicine operational hour. ");
    }

    @Test
    void appointmentHoursChecksTmAgainstVisitHoursAndPassesWithoutOverlap() throws Exception {
        insert("app_fd_vip_tm_hours", "id", "tm1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "09:00", "c_end_time", "12:00");
        insert("app_fd_vip_visit_hours", "id", "v1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "14:00", "c_end_time", "17:00");
        // TM inside visit hours: default text, then the configured notification.
        Map<String, String> tm = map("start_time", "15:00", "end_time", "16:00", "id_doctor", "doc1",
                "day", "Monday", "appointment_type", "TM");
        // TM 15:00-16:00 falls inside visit hours 14:00-17:00, so the visit wording is used.
        assertFails(validate("ValidatorAppointmentHours", map(), tm, "start_time"), "start_time",
                "The time you selected will overlap with visit operational hour. ");
        // A configured notification replaces the default text entirely.
        assertFails(validate("ValidatorAppointmentHours", map("notification", "Clash"), tm, "start_time"),
                "start_time", "Clash");
        // No overlap: Visit in the afternoon, TM in the morning, TM on another day.
        assertPasses(validate("ValidatorAppointmentHours", map(), map("start_time", "15:00", "end_time", "16:00",
                "id_doctor", "doc1", "day", "Monday", "appointment_type", "Visit"), "start_time"));
        // Likewise TM 09:00-11:00 is compared only with visit hours 14:00-17:00 and passes despite
        // matching its own type's hours.
        assertPasses(validate("ValidatorAppointmentHours", map(), map("start_time", "09:00", "end_time", "11:00",
                "id_doctor", "doc1", "day", "Monday", "appointment_type", "TM"), "start_time"));
        // Tuesday has no hour rows, so nothing can overlap.
        assertPasses(validate("ValidatorAppointmentHours", map(), map("start_time", "15:00", "end_time", "16:00",
                "id_doctor", "doc1", "day", "Tuesday", "appointment_type", "TM"), "start_time"));
    }

    /** Issue 11 find 13: a slot spanning all of the other type's hours overlaps them. */
    @Test
    void appointmentHoursRejectsVisitSlotSpanningTmHours() throws Exception {
        insert("app_fd_vip_tm_hours", "id", "tm1", "c_id_doctor", "doc1", "c_day", "Monday",
                "c_start_time", "09:00", "c_end_time", "12:00");
        // 08:00-13:00 encloses 09:00-12:00 with neither endpoint inside it, so the overlap test
        // must catch a slot wrapping the other range.
        assertFails(validate("ValidatorAppointmentHours", map(), map("start_time", "08:00", "end_time", "13:00",
                "id_doctor", "doc1", "day", "Monday", "appointment_type", "Visit"), "start_time"), "start_time",
                "The time you selected will overlap with telemedicine operational hour. ");
    }

    // J3
    @Test
    void appointmentSlotRejectsClashNamingTheStoredSlot() throws Exception {
        LocalDate from = TODAY.plusDays(1);
        LocalDate to = TODAY.plusDays(5);
        slot("s1", "doc1", from, to, "09:00", "12:00", "TM");
        // Dates overlap on days +3 to +5 and times overlap 11:00-12:00, so this clashes with s1.
        Map<String, String> fields = map("date_from", form(TODAY.plusDays(3)), "date_to", form(TODAY.plusDays(10)),
                "time_from", "11:00", "time_to", "13:00", "id_doctor", "doc1");
        SimpleDateFormat shown = new SimpleDateFormat("dd/MMM/yyyy");
        // The stored slot is shown as dd/MMM/yyyy in the default locale, and type TM is printed as
        // Telemedicine.
        String notif = "(" + shown.format(Date.valueOf(from)) + " - " + shown.format(Date.valueOf(to))
                + ",09:00 - 12:00 Appointment Type : Telemedicine)";
        assertFails(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit"), fields, "date_from"),
                "date_from", "Appointment Slot is not available, Please Choose another date or time " + notif);
        // A configured notification gets the slot appended directly.
        assertFails(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit", "notification", "Taken "),
                fields, "date_from"), "date_from", "Taken " + notif);
        // Another doctor, or later dates, do not clash.
        fields.put("id_doctor", "doc2");
        assertPasses(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit"), fields, "date_from"));
        fields.put("id_doctor", "doc1");
        // Day +6 starts after s1 ends on day +5, so the date ranges no longer overlap.
        fields.put("date_from", form(TODAY.plusDays(6)));
        assertPasses(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit"), fields, "date_from"));
    }

    @Test
    void appointmentSlotEditIgnoresTheRecordItself() throws Exception {
        LocalDate from = TODAY.plusDays(1);
        LocalDate to = TODAY.plusDays(5);
        slot("s1", "doc1", from, to, "09:00", "12:00", "Visit");
        Map<String, String> fields = map("id", "s1", "date_from", form(from), "date_to", form(to),
                "time_from", "10:00", "time_to", "12:00", "id_doctor", "doc1");
        // In Edit mode the submitted id s1 is excluded, so the record does not clash with itself.
        assertPasses(validate("ValidatorAppointmentSlot", map("validasi_type", "Edit"), fields, "date_from"));
        // The same fields under Submit do clash, proving that only Edit skips the record's own id.
        assertFalse(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit"), fields, "date_from").passed);
        // Edit still rejects a clash with another record of the doctor.
        slot("s2", "doc1", TODAY.plusDays(2), TODAY.plusDays(3), "15:00", "17:00", "Visit");
        // 14:00-16:00 overlaps s2's 15:00-17:00 on days +2 to +3, which fall inside the edited +1
        // to +5.
        fields.put("time_from", "14:00");
        fields.put("time_to", "16:00");
        SimpleDateFormat shown = new SimpleDateFormat("dd/MMM/yyyy");
        assertFails(validate("ValidatorAppointmentSlot", map("validasi_type", "Edit"), fields, "date_from"),
                "date_from", "Appointment Slot is not available, Please Choose another date or time ("
                        + shown.format(Date.valueOf(TODAY.plusDays(2))) + " - "
                        + shown.format(Date.valueOf(TODAY.plusDays(3))) + ",15:00 - 17:00 Appointment Type : Visit)");
    }

    /** Issue 11 find 5: a new slot wholly inside a stored slot (dates and times) clashes with it. */
    @Test
    void appointmentSlotRejectsSlotWhollyInsideStoredSlot() throws Exception {
        slot("s1", "doc1", TODAY.plusDays(1), TODAY.plusDays(10), "08:00", "17:00", "Visit");
        SimpleDateFormat shown = new SimpleDateFormat("dd/MMM/yyyy");
        // Days +3 to +4 at 10:00-11:00 lie wholly inside s1's +1 to +10 at 08:00-17:00, so
        // containment counts as a clash.
        assertFails(validate("ValidatorAppointmentSlot", map("validasi_type", "Submit"), map("date_from",
                form(TODAY.plusDays(3)), "date_to", form(TODAY.plusDays(4)), "time_from", "10:00", "time_to", "11:00",
                "id_doctor", "doc1"), "date_from"), "date_from",
                "Appointment Slot is not available, Please Choose another date or time ("
                        + shown.format(Date.valueOf(TODAY.plusDays(1))) + " - "
                        + shown.format(Date.valueOf(TODAY.plusDays(10))) + ",08:00 - 17:00 Appointment Type : Visit)");
    }

    // J4
    @Test
    void appointmentUsedPassesBelowQuota() throws Exception {
        // Allowance per subscription: 2 visits and 1 TM.
        insert("app_fd_vip_mst_subscription", "id", "gold", "c_dv_per_month", "2", "c_tm_per_month", "1");
        subscription("sub1", "pat1", "doc1", "1", TODAY.minusDays(10), TODAY.plusDays(20), "gold");
        appointment("a1", "Visit", "Completed", TODAY.minusDays(2));
        // One completed visit is below the allowance of 2, so the request passes.
        Validation v = validate("ValidatorAppointmentUsed", map(), map("appointment_type", "Visit",
                "id_doctor", "doc1", "patient_username", "pat1"), "appointment_type");
        assertPasses(v);
    }

    @Test
    void appointmentUsedCountsCompletedInsidePeriodAgainstAllowance() throws Exception {
        insert("app_fd_vip_mst_subscription", "id", "gold", "c_dv_per_month", "2", "c_tm_per_month", "1");
        subscription("sub1", "pat1", "doc1", "1", TODAY.minusDays(10), TODAY.plusDays(20), "gold");
        appointment("a1", "Visit", "Completed", TODAY.minusDays(2));
        appointment("a2", "Visit", "Completed", TODAY.minusDays(30)); // before the period
        appointment("a3", "Visit", "Approved", TODAY.minusDays(1)); // not completed
        Map<String, String> visit = map("appointment_type", "Visit", "id_doctor", "doc1", "patient_username", "pat1");
        // Only a1 counts: a2 predates the period start at -10 days and a3 is not Completed, so 1
        // of 2 passes.
        assertPasses(validate("ValidatorAppointmentUsed", map(), visit, "appointment_type"));
        appointment("a4", "Visit", "Completed", TODAY);
        // With a4 two visits are completed, equal to the allowance, which already counts as
        // exceeded.
        assertFails(validate("ValidatorAppointmentUsed", map(), visit, "appointment_type"), "appointment_type",
                "Your Appointment Visit Quota has been exceeded.");
        // TM allowance 1, one TM completed: the configured TM message.
        appointment("a5", "TM", "Completed", TODAY.minusDays(3));
        Map<String, String> tm = map("appointment_type", "TM", "id_doctor", "doc1", "patient_username", "pat1");
        // A TM request uses notification_tm; one completed TM equals its allowance of 1.
        assertFails(validate("ValidatorAppointmentUsed", map("notification_tm", "No TM left"), tm, "appointment_type"),
                "appointment_type", "No TM left");
        // An empty appointment type fails as a missing value before any quota is checked.
        assertFails(validate("ValidatorAppointmentUsed", map(), map("appointment_type", "", "id_doctor", "doc1",
                "patient_username", "pat1"), "appointment_type"), "appointment_type", "Missing required value");
    }

    /** Issue 11 finds 6, 14: no active detail, or a NULL allowance, gave a NumberFormatException. */
    @Test
    void appointmentUsedWithoutActiveDetailOrAllowanceGivesTheQuotaMessage() throws Exception {
        // With no subscription rows at all the visit quota message is given.
        assertFails(validate("ValidatorAppointmentUsed", map(), map("appointment_type", "Visit", "id_doctor", "doc1",
                "patient_username", "pat1"), "appointment_type"), "appointment_type",
                "Your Appointment Visit Quota has been exceeded.");
        // This plan has no TM allowance column, so a TM request gets the TM quota message.
        insert("app_fd_vip_mst_subscription", "id", "gold", "c_dv_per_month", "2");
        subscription("sub1", "pat1", "doc1", "1", TODAY.minusDays(10), TODAY.plusDays(20), "gold");
        assertFails(validate("ValidatorAppointmentUsed", map(), map("appointment_type", "TM", "id_doctor", "doc1",
                "patient_username", "pat1"), "appointment_type"), "appointment_type",
                "Your Appointment TM Quota has been exceeded.");
    }

    /** Issue 11 find 19: two payment rows of the subscription made the allowance lookup fail. */
    @Test
    void appointmentUsedReadsAllowanceOfSubscriptionWithSeveralPayments() throws Exception {
        insert("app_fd_vip_mst_subscription", "id", "gold", "c_dv_per_month", "2", "c_tm_per_month", "1");
        subscription("sub1", "pat1", "doc1", "1", TODAY.minusDays(10), TODAY.plusDays(20), "gold");
        // Two payment rows referring to sub1 must not stop the allowance lookup from giving one
        // value.
        insert("app_fd_vip_payment", "id", "pay1", "c_subscription_det_id", "sub1");
        insert("app_fd_vip_payment", "id", "pay2", "c_subscription_det_id", "sub1");
        assertPasses(validate("ValidatorAppointmentUsed", map(), map("appointment_type", "Visit",
                "id_doctor", "doc1", "patient_username", "pat1"), "appointment_type"));
    }

    // J5
    @Test
    void newAppointmentPassesInsideSlotOfThatType() throws Exception {
        // The slot's type is a ';'-separated list, so TM is offered alongside Visit.
        slot("s1", "doc1", TODAY, TODAY.plusDays(7), "09:00", "12:00", "Visit;TM");
        assertPasses(validate("ValidatorNewAppointment", map(), map("id_doctor", "doc1",
                "appointment_date", form(TODAY.plusDays(2)), "appointment_time", "10:30", "appointment_type", "TM"),
                "appointment_date"));
    }

    @Test
    void newAppointmentTellsNoSlotFromWrongType() throws Exception {
        slot("s1", "doc1", TODAY, TODAY.plusDays(7), "09:00", "12:00", "Visit");
        Map<String, String> fields = map("id_doctor", "doc1", "appointment_date", form(TODAY.plusDays(2)),
                "appointment_time", "10:30", "appointment_type", "TM");
        // 10:30 on day +2 is within the Visit-only slot, so only the type is wrong.
        assertFails(validate("ValidatorNewAppointment", map(), fields, "appointment_date"), "appointment_date",
                "Appointment type is not available!");
        fields.put("appointment_time", "13:00");
        // At 13:00, outside 09:00-12:00, the date/time message wins even though the type is also
        // wrong.
        assertFails(validate("ValidatorNewAppointment", map(), fields, "appointment_date"), "appointment_date",
                "The Date or Time is not available!");
        fields.put("appointment_time", "10:30");
        // Day +8 is past the slot's end on day +7.
        fields.put("appointment_date", form(TODAY.plusDays(8)));
        assertFails(validate("ValidatorNewAppointment", map(), fields, "appointment_date"), "appointment_date",
                "The Date or Time is not available!");
        fields.put("appointment_date", "");
        // An empty date fails as missing before any slot lookup.
        assertFails(validate("ValidatorNewAppointment", map(), fields, "appointment_date"), "appointment_date",
                "Missing required value");
    }

    // J6
    @Test
    void newAppointmentPeriodPassesInsideActiveSubscription() throws Exception {
        subscription("sub1", "pat1", "doc1", "1", TODAY, TODAY.plusDays(30), "gold");
        // The period end is inclusive: day +30 equals the detail's end date and passes.
        assertPasses(validate("ValidatorNewAppointmentPeriod", map(), map("id_doctor", "doc1",
                "appointment_date", form(TODAY.plusDays(30)), "patient_username", "pat1"), "appointment_date"));
    }

    @Test
    void newAppointmentPeriodRejectsDateOutsideTheActivePeriod() throws Exception {
        subscription("sub1", "pat1", "doc1", "1", TODAY, TODAY.plusDays(30), "gold");
        // Day +31 is one past the end, and the message shows the period as yyyy-MM-dd dates.
        assertFails(validate("ValidatorNewAppointmentPeriod", map(), map("id_doctor", "doc1",
                "appointment_date", form(TODAY.plusDays(31)), "patient_username", "pat1"), "appointment_date"),
                "appointment_date", "The period you selected is outside from subscription period! ("
                        + TODAY + " - " + TODAY.plusDays(30) + ")");
    }

    /** Issue 4: no active detail with that doctor gave a NullPointerException; now the period message. */
    @Test
    void newAppointmentPeriodWithoutActiveDetailWithThatDoctorGivesThePeriodMessage() throws Exception {
        // sub1 is active but with doc2, and sub2 with doc1 has active "2", so no active detail
        // matches doc1 and both period ends print as null.
        subscription("sub1", "pat1", "doc2", "1", TODAY, TODAY.plusDays(30), "gold");
        subscription("sub2", "pat1", "doc1", "2", TODAY, TODAY.plusDays(30), "gold");
        assertFails(validate("ValidatorNewAppointmentPeriod", map(), map("id_doctor", "doc1",
                "appointment_date", form(TODAY.plusDays(1)), "patient_username", "pat1"), "appointment_date"),
                "appointment_date", "The period you selected is outside from subscription period! (null - null)");
    }
}
