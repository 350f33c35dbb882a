/*
 * Holds appointment values as plain strings set one at a time through setters. Nothing is parsed
 * or validated, so dates and times keep whatever text form the caller supplies. The fields form
 * separate groups: the booking, a pending new date and time, contact details, and start/end
 * bounds. Because of that, one object can carry several of them without one overwriting another.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * An app_fd_vip_appointment row as the appointment plugins read it: the booking, its pending new
 * date and time, or the e-mail details of a deleted one. The calendar view also carries a doctor's
 * time-off period in the allDay and start/end fields.
 */
public class Appointment {

    private String id;
    private String patientUsername;
    private String patientName;
    private String appointmentType;
    /**
     * appointmentDate and appointmentTime sit apart from newDate and newTime, so the booked slot
     * and a pending replacement can be held at once.
     */
    private String appointmentDate;
    private String appointmentTime;
    private String idDoctor;
    private String clinicHospital;
    /**
     * clinic is its own field next to clinicHospital; setting one leaves the other unchanged.
     */
    private String clinic;
    private String emailAddress;
    /**
     * Stays null until setNewDate is called; no default date is filled in.
     */
    private String newDate;
    private String newTime;
    /**
     * allDay is a String here, unlike the boolean of the same name in TimeOff, so the flag keeps
     * the text form it was stored in.
     */
    private String allDay;
    /**
     * startDate, endDate, startTime and endTime are separate from appointmentDate and
     * appointmentTime, so period bounds never overwrite the booking's own date and time.
     */
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;

    /**
     * Every field starts null and is filled only through setters.
     */
    public Appointment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientUsername() {
        return patientUsername;
    }

    public void setPatientUsername(String patientUsername) {
        this.patientUsername = patientUsername;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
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

    public String getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public void setClinicHospital(String clinicHospital) {
        this.clinicHospital = clinicHospital;
    }

    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNewDate() {
        return newDate;
    }

    public void setNewDate(String newDate) {
        this.newDate = newDate;
    }

    public String getNewTime() {
        return newTime;
    }

    public void setNewTime(String newTime) {
        this.newTime = newTime;
    }

    public String getAllDay() {
        return allDay;
    }

    public void setAllDay(String allDay) {
        this.allDay = allDay;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
