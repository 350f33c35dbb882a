/*
 * Checks the bundle's plugin registration through PluginHost: the set of registered class names
 * must equal the names listed here, and looking up each name must give back an instance of exactly
 * that class.
 */
package id.co.valroza.dobbs.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.TreeSet;

import org.joget.host.PluginHost;
import org.junit.jupiter.api.Test;

/** J0: the host starts the bundle, and every plugin class of the bundle is registered under its name. */
class ActivatorTest extends HostTestSupport {

    /**
     * Simple class names grouped by numbered feature sections; adding or removing a plugin class
     * without editing this array fails the test, since the comparison is an exact set match in
     * both directions.
     */
    private static final String[] PLUGINS = {
        // 001
        "HideTextfieldValidator", "ValidatorAppointmentHours", "ValidatorAppointmentSlot", "ValidatorAppointmentUsed",
        "ValidatorNewAppointment", "ValidatorNewAppointmentPeriod",
        // 002
        "FormatDoctorOprDay", "FormatDurationTimeOff", "GetTelemedicineLink", "SessionEntitlement", "SessionNumberFormat",
        // 003
        "AppointmentDate", "AppointmentTypeByTime", "LinkPatientRegistration", "ParameterUpdateSubscription",
        // 004
        "CheckNewAppointmentSchedule", "DoctorRegistration", "GenerateLinkDoctor", "GenerateLinkPatient",
        "InsertToSubscription", "MobileAlertDatalist", "NewSubscriptionPatient", "PatientMakePayment",
        "PatientRegistration", "PushNotification", "SchedulerAppointmentReminders", "SchedulerExpiredSubscription",
        "SchedulerUnreadChat", "UpdateBulkSubscription", "UpdateData", "UpdateDoctorProfile", "UpdatePatientProfile",
        "UpdateStructureSubscription",
        // 005
        "Appointments", "CalendarView", "PatientInformation", "ValidateTimeOff", "ChatStatusUpdates",
        "ChatStatusUpdateAttachment", "UnreadMessages", "DoctorReferralInformation", "QrGen", "QRPatientRegistion",
        "UpdateDeviceToken",
        // 006, 007
        "DeleteAppointment", "DoctorPatientAttachmentFilterType"
    };

    @Test
    void everyPluginIsRegisteredAndFoundByItsClassName() throws Exception {
        // A sorted set drops any duplicate name and makes a mismatch print in a stable order.
        TreeSet<String> expected = new TreeSet<>();
        // Prefixing the package turns each simple name into the fully qualified name the host
        // registers under.
        Arrays.stream(PLUGINS).forEach(name -> expected.add("id.co.valroza.dobbs.plugin." + name));
        assertEquals(expected, PluginHost.registeredPlugins());
        for (String className : expected) {
            Object plugin = PluginHost.plugin(className);
            assertNotNull(plugin);
            // Comparing getName rejects a subclass or proxy standing in for the plugin, not only a
            // null lookup.
            assertEquals(className, plugin.getClass().getName());
        }
    }
}
