/*
 * Holds one alert's values as eight String fields, each with a getter and a setter and each null
 * until set. Nothing here formats, derives or checks them, so any message built from them shows
 * them exactly as they were stored.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * Data for one mobile alert: the recipient (user), the patient or doctor name and the appointment
 * details that go into the message.
 */
public class MobileAlertModel {

    private String id;
    /**
     * The recipient is kept apart from patientName and doctorName, so the alert can name one party
     * while going to another.
     */
    private String user;
    private String patientName;
    private String doctorName;
    private String appointmentType;
    private String appointmentDate;
    private String appointmentTime;
    /**
     * A second time value kept apart from appointmentTime. Nothing here derives it from
     * appointmentTime, so the two can disagree if they are set independently.
     */
    private String appointmentTimeTenMinuteBack;

    public MobileAlertModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(String appointmentType) {
        this.appointmentType = appointmentType;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public String getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public String getAppointmentTimeTenMinuteBack() {
        return appointmentTimeTenMinuteBack;
    }

    public void setAppointmentTimeTenMinuteBack(String appointmentTimeTenMinuteBack) {
        this.appointmentTimeTenMinuteBack = appointmentTimeTenMinuteBack;
    }
}
