/*
 * Mutable carrier of thirteen string values, created empty and filled through setters before its
 * getters are read back. It groups identifiers, subscription period data, patient contact details
 * and appointment details in one object, so a caller sets only the fields a given process needs
 * and the rest stay null.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * Values passed as workflow variables when a plugin starts an e-mail process.
 */
public class WorkflowVariable {

    private String id;
    private String idPatient;
    private String idDoctor;
    private String type;
    /**
     * Start and end dates are strings in whatever format the caller writes; no parsing or ordering
     * check happens here, so an end before the start is kept as given.
     */
    private String subsType;
    private String startDate;
    private String endDate;
    private String patientName;
    /**
     * The address is not validated; an empty or malformed value passes straight through to
     * whatever reads it.
     */
    private String emailAddress;
    private String clinic;
    private String appointmentType;
    /**
     * Appointment date and time are separate strings, so combining them into one moment is the
     * reader's job.
     */
    private String appointmentDate;
    private String appointmentTime;

    public WorkflowVariable() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(String idPatient) {
        this.idPatient = idPatient;
    }

    public String getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubsType() {
        return subsType;
    }

    public void setSubsType(String subsType) {
        this.subsType = subsType;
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

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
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
}
