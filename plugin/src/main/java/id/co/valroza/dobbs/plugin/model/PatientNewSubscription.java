/*
 * Holds one subscription request as String fields set one by one through setters. Each field
 * starts null, and nothing is parsed or validated, so dates and the charge keep whatever text form
 * the caller gives.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * An app_fd_vip_patient_subs row: a patient's request to subscribe to a doctor.
 */
public class PatientNewSubscription {

    private String id;
    /**
     * dateCreated and dateModified are text, so their format is whatever the source supplied.
     */
    private String dateCreated;
    private String dateModified;
    /**
     * createdBy and createdByName are independent; setting the username does not fill in the
     * display name.
     */
    private String createdBy;
    private String createdByName;
    /**
     * The charge is held as text, so it needs parsing before any arithmetic.
     */
    private String charges;
    private String idDoctor;
    private String patientName;
    private String subscriptionType;
    private String clinicHospital;
    /**
     * idPatient and idDoctor hold the keys of both parties as plain text, with no check that
     * either exists.
     */
    private String idPatient;
    /**
     * Kept apart from dateCreated, so the two can hold different values.
     */
    private String subscriptionDate;

    public PatientNewSubscription() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getClinicHospital() {
        return clinicHospital;
    }

    public void setClinicHospital(String clinicHospital) {
        this.clinicHospital = clinicHospital;
    }

    public String getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(String idPatient) {
        this.idPatient = idPatient;
    }

    public String getSubscriptionDate() {
        return subscriptionDate;
    }

    public void setSubscriptionDate(String subscriptionDate) {
        this.subscriptionDate = subscriptionDate;
    }
}
