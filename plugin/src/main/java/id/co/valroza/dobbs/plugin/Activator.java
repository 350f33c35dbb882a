package id.co.valroza.dobbs.plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the DOBBS plugin classes in the OSGi container so the Joget
 * runtime can discover them at startup.
 */
public class Activator implements BundleActivator {

    /**
     * Holds every registration made in start so stop can remove each one; a service registered
     * without being added here stays registered after the bundle stops.
     */
    protected Collection<ServiceRegistration> registrationList;

    @Override
    public void start(BundleContext context) {
        // A fresh list on each start, so a restarted bundle never unregisters registrations from
        // an earlier run.
        registrationList = new ArrayList<>();
        
         // Each plugin is published under its own class name with no service properties, which is
         // how the Joget runtime finds it.
         registrationList.add(context.registerService(DoctorRegistration.class.getName(), new DoctorRegistration(), null));
         registrationList.add(context.registerService(PatientRegistration.class.getName(), new PatientRegistration(), null));
         registrationList.add(context.registerService(UpdateDoctorProfile.class.getName(), new UpdateDoctorProfile(), null));
         registrationList.add(context.registerService(UpdatePatientProfile.class.getName(), new UpdatePatientProfile(), null));
         registrationList.add(context.registerService(PatientMakePayment.class.getName(), new PatientMakePayment(), null));
         registrationList.add(context.registerService(InsertToSubscription.class.getName(), new InsertToSubscription(), null));
         registrationList.add(context.registerService(SchedulerExpiredSubscription.class.getName(), new SchedulerExpiredSubscription(), null));
         registrationList.add(context.registerService(CheckNewAppointmentSchedule.class.getName(), new CheckNewAppointmentSchedule(), null));
        registrationList.add(context.registerService(SchedulerAppointmentReminders.class.getName(), new SchedulerAppointmentReminders(), null));
         registrationList.add(context.registerService(SchedulerUnreadChat.class.getName(), new SchedulerUnreadChat(), null));
         registrationList.add(context.registerService(PushNotification.class.getName(), new PushNotification(), null));
         registrationList.add(context.registerService(GenerateLinkPatient.class.getName(), new GenerateLinkPatient(), null));
         registrationList.add(context.registerService(GenerateLinkDoctor.class.getName(), new GenerateLinkDoctor(), null));
         registrationList.add(context.registerService(UpdateStructureSubscription.class.getName(), new UpdateStructureSubscription(), null));
         registrationList.add(context.registerService(NewSubscriptionPatient.class.getName(), new NewSubscriptionPatient(), null));
         registrationList.add(context.registerService(UpdateData.class.getName(), new UpdateData(), null));
         registrationList.add(context.registerService(MobileAlertDatalist.class.getName(), new MobileAlertDatalist(), null));
         registrationList.add(context.registerService(UpdateBulkSubscription.class.getName(), new UpdateBulkSubscription(), null));
        registrationList.add(context.registerService(CalendarView.class.getName(), new CalendarView(), null));
        registrationList.add(context.registerService(ChatStatusUpdates.class.getName(), new ChatStatusUpdates(), null));
        registrationList.add(context.registerService(ChatStatusUpdateAttachment.class.getName(), new ChatStatusUpdateAttachment(), null));
        registrationList.add(context.registerService(PatientInformation.class.getName(), new PatientInformation(), null));
        registrationList.add(context.registerService(ValidateTimeOff.class.getName(), new ValidateTimeOff(), null));
        registrationList.add(context.registerService(Appointments.class.getName(), new Appointments(), null));
        registrationList.add(context.registerService(UnreadMessages.class.getName(), new UnreadMessages(), null));
        registrationList.add(context.registerService(DoctorReferralInformation.class.getName(), new DoctorReferralInformation(), null));
        registrationList.add(context.registerService(QrGen.class.getName(), new QrGen(), null));
        registrationList.add(context.registerService(QRPatientRegistion.class.getName(), new QRPatientRegistion(), null));
        registrationList.add(context.registerService(UpdateDeviceToken.class.getName(), new UpdateDeviceToken(), null));
         registrationList.add(context.registerService(HideTextfieldValidator.class.getName(), new HideTextfieldValidator(), null));
         registrationList.add(context.registerService(ValidatorAppointmentHours.class.getName(), new ValidatorAppointmentHours(), null));
         registrationList.add(context.registerService(ValidatorAppointmentSlot.class.getName(), new ValidatorAppointmentSlot(), null));
         registrationList.add(context.registerService(ValidatorAppointmentUsed.class.getName(), new ValidatorAppointmentUsed(), null));
         registrationList.add(context.registerService(ValidatorNewAppointment.class.getName(), new ValidatorNewAppointment(), null));
         registrationList.add(context.registerService(ValidatorNewAppointmentPeriod.class.getName(), new ValidatorNewAppointmentPeriod(), null));
         registrationList.add(context.registerService(FormatDoctorOprDay.class.getName(), new FormatDoctorOprDay(), null));
         registrationList.add(context.registerService(FormatDurationTimeOff.class.getName(), new FormatDurationTimeOff(), null));
         registrationList.add(context.registerService(GetTelemedicineLink.class.getName(), new GetTelemedicineLink(), null));
         registrationList.add(context.registerService(SessionEntitlement.class.getName(), new SessionEntitlement(), null));
         registrationList.add(context.registerService(SessionNumberFormat.class.getName(), new SessionNumberFormat(), null));
         registrationList.add(context.registerService(AppointmentDate.class.getName(), new AppointmentDate(), null));
         registrationList.add(context.registerService(AppointmentTypeByTime.class.getName(), new AppointmentTypeByTime(), null));
         registrationList.add(context.registerService(LinkPatientRegistration.class.getName(), new LinkPatientRegistration(), null));
         registrationList.add(context.registerService(ParameterUpdateSubscription.class.getName(), new ParameterUpdateSubscription(), null));
         registrationList.add(context.registerService(DeleteAppointment.class.getName(), new DeleteAppointment(), null));
         registrationList.add(context.registerService(DoctorPatientAttachmentFilterType.class.getName(), new DoctorPatientAttachmentFilterType(), null));
       
    }

    @Override
    public void stop(BundleContext context) {
        // Only the registrations collected in start are removed; nothing else is cleaned up here.
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }
}
