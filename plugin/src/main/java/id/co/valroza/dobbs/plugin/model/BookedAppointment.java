/*
 * Holds the values that identify a taken slot: the patient, the time, the type, the date and the
 * doctor. Each is a String set through a setter, starting null, with no parsing or checks.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * An appointment already booked with a doctor on a date. Date and time are the rescheduled
 * values when those are set.
 */
public class BookedAppointment {

    private String patientUsername;
    /**
     * Stored as text, so two bookings match by time only if their strings are equal in form.
     */
    private String appointmentTime;
    private String appointmentType;
    private String appointmentDate;
    private String idDoctor;

    public BookedAppointment() {
    }

    public String getPatientUsername() {
        return patientUsername;
    }

    public void setPatientUsername(String patientUsername) {
        this.patientUsername = patientUsername;
    }

    public String getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(String appointmentType) {
        this.appointmentType = appointmentType;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }
}
