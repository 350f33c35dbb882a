/*
 * Plain mutable holder for thirteen string values of a patient's user and subscription record,
 * created empty and filled field by field through the setters. No setter checks, trims or converts
 * its argument, so every field is null until set and any string, empty included, is kept exactly
 * as given.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * A patient registration or referral row used to create or update the patient's user and
 * subscription. The passwords are held encrypted, as stored.
 */
public class UserDataPatient {

    private String name;
    private String password;
    /**
     * Kept next to password with no match check; any comparison of the two happens outside this
     * class.
     */
    private String passwordConfirm;
    private String email;
    private String phone;
    /**
     * Charges is a string, not a number, so parsing it and handling a blank or malformed amount is
     * up to the reader.
     */
    private String charges;
    private String subscription;
    /**
     * The patient and doctor ids, clinic and invite id are plain strings; nothing here ties them
     * to existing rows.
     */
    private String idPatient;
    private String idDoctor;
    private String clinic;
    private String idInvite;
    private String username;
    /**
     * Like charges, the active flag stays text, so callers decide which value counts as active.
     */
    private String active;

    public UserDataPatient() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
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

    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public String getIdInvite() {
        return idInvite;
    }

    public void setIdInvite(String idInvite) {
        this.idInvite = idInvite;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }
}
