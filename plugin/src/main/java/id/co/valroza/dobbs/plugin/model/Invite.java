/*
 * Carries an invite's values as eight String fields, each with a getter and a setter and each
 * starting null. The accessor names follow the underscore field names such as id_invite and
 * date_expired.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * An invite row (app_fd_vip_invite_patient or app_fd_vip_invite_doctor) whose values are carried
 * into a registration link. The patient invite fills fullname and date_expired, the doctor invite
 * nric and mmc.
 */
public class Invite {

    private String id_invite;
    private String doctor;
    private String email;
    private String fullname;
    private String phone;
    /**
     * The expiry is plain text; nothing here compares it with the current time.
     */
    private String date_expired;
    /**
     * nric and mmc stay null on an object whose caller never sets them, so code reading a patient
     * invite should expect nulls here, just as fullname and date_expired may be null for a doctor
     * invite.
     */
    private String nric;
    private String mmc;

    public Invite() {
    }

    public String getId_invite() {
        return id_invite;
    }

    public void setId_invite(String id_invite) {
        this.id_invite = id_invite;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDate_expired() {
        return date_expired;
    }

    public void setDate_expired(String date_expired) {
        this.date_expired = date_expired;
    }

    public String getNric() {
        return nric;
    }

    public void setNric(String nric) {
        this.nric = nric;
    }

    public String getMmc() {
        return mmc;
    }

    public void setMmc(String mmc) {
        this.mmc = mmc;
    }
}
