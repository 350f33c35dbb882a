package id.co.valroza.dobbs.plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    protected Collection<ServiceRegistration> registrationList;

    @Override
    public void start(BundleContext context) {
        registrationList = new ArrayList<ServiceRegistration>();

        //Register plugin here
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
        registrationList.add(context.registerService(Sso.class.getName(), new Sso(), null));
        registrationList.add(context.registerService(UpdateDeviceToken.class.getName(), new UpdateDeviceToken(), null));
        registrationList.add(context.registerService(SsoEmedasia.class.getName(), new SsoEmedasia(), null));
    }

    @Override
    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }
}
