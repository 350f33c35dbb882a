/*
 * Builds a prefilled patient-registration URL from one invite row. processHashVariable takes the
 * bracketed text as the invite id, and getInviteData loads the matching rows of
 * app_fd_vip_invite_patient into Invite objects. The last row's fields are then joined into a
 * query string, which is URL-encoded before it is returned. A key without brackets yields "#".
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Invite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.joget.apps.app.model.DefaultHashVariablePlugin;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.StringUtil;

/**
 * Builds a patient registration link prefilled with the invite's doctor, email, name, phone, id
 * and expiry.
 */
public class LinkPatientRegistration extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "DOBBS - Link Patient Registration";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPrefix() {
        return "urlPatientReg";
    }

    @Override
    public String processHashVariable(String variableKey) {
        // This "#" is returned unchanged when the key has no brackets. The "-" defaults below go
        // into the URL when no invite row matches, so an unknown id still gives a full link with
        // every parameter set to "-".
        String url = "#";
        String id = "";
        String id_invite = "-";
        String doctor = "-";
        String email = "-";
        String fullname = "-";
        String phone = "-";
        String date_expired = "-";

        if (variableKey.contains("[") && variableKey.contains("]")) {

            // The bracket text is used whole as the id, with no split at ".", so "[INV.1]" is
            // looked up as "INV.1".
            id = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
            variableKey = variableKey.substring(0, variableKey.indexOf("["));
            LogUtil.info(getClass().getName(), "id invite :" + id);

            List<Invite> invites = new ArrayList<>();
            invites = getInviteData(id);

            // With more than one matching row, the last row's values are used.
            for (Invite x : invites) {
                // A column that is NULL in the row arrives here as null, and string concatenation
                // later writes it into the URL as the text "null".
                id_invite = x.getId_invite();
                doctor = x.getDoctor();
                email = x.getEmail();
                fullname = x.getFullname();
                phone = x.getPhone();
                date_expired = x.getDate_expired();
            }

            // Field values are concatenated unencoded, and the complete string is passed once
            // through encodeUrlParam.
            String set_url = "http://203.0.113.10:8080/jw/web/userview/dobbsvip/v/_/patientRegistration?doctor=" + doctor
                    + "&email=" + email
                    + "&fullname=" + fullname
                    + "&phone=" + phone
                    + "&id_invite=" + id_invite
                    + "&date_expired=" + date_expired;
            
            url = StringUtil.encodeUrlParam(set_url);
        }
        return url;
    }
    
    /**
     * Never returns null. The list is empty when no row matches or a SQLException is thrown.
     */
    public List<Invite> getInviteData(String inviteId) {
        // Each call opens its own connection from the setupDataSource bean, and the
        // try-with-resources blocks release it.
        List<Invite> invites = new ArrayList<>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT id, c_username, c_email_address, c_patient_name, c_mobile_no, c_date_expired FROM app_fd_vip_invite_patient where id = ? ";
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, inviteId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // One Invite is added per row in result-set order, so the loop in
                        // processHashVariable ends on the last row read.
                        Invite invite = new Invite();
                        invite.setId_invite(rs.getString("id"));
                        invite.setDoctor(rs.getString("c_username"));
                        invite.setEmail(rs.getString("c_email_address"));
                        invite.setFullname(rs.getString("c_patient_name"));
                        invite.setPhone(rs.getString("c_mobile_no"));
                        invite.setDate_expired(rs.getString("c_date_expired"));
                        invites.add(invite);
                    }
                } catch (SQLException queryEx) {
                    // A failure while executing or reading keeps any rows already added, so the
                    // list can be partial. A failure to connect or prepare leaves it empty.
                    LogUtil.error(getClass().getName(), queryEx, "Error : " + queryEx.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }

        return invites;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "DOBBS - Link Patient Registration";
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

}
