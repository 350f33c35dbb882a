/*
 * Plain mutable holder for nine string values of a doctor's user record, with a no-argument
 * constructor and one getter and setter per field. Callers fill it through the setters and read it
 * back; nothing is validated, parsed or defaulted, so each field stays null until set.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * An app_fd_vip_doctor_reg row used to create or update the doctor's user. The passwords are
 * held encrypted, as stored.
 */
public class UserData {

    private String name;
    private String password;
    /**
     * Kept next to password with no check that the two match; any comparison is left to the
     * caller.
     */
    private String passwordConfirm;
    private String email;
    private String username;
    private String phone;
    /**
     * loginStatus and active are raw strings; comparing them or turning them into booleans falls
     * to whoever reads them.
     */
    private String loginStatus;
    private String idInvite;
    private String active;

    public UserData() {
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(String loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getIdInvite() {
        return idInvite;
    }

    public void setIdInvite(String idInvite) {
        this.idInvite = idInvite;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }
}
