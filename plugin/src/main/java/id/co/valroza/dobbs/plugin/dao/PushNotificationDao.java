/*
 * Looks up the device token for a username that may belong to either a doctor or a patient
 * registration. It returns the token in a PushNotificationModel whose display name is a fixed
 * platform label, using one setupDataSource connection that is opened and closed per call.
 */
package id.co.valroza.dobbs.plugin.dao;

import id.co.valroza.dobbs.plugin.model.PushNotificationModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

public class PushNotificationDao {

    /**
     * The returned model is never null: when no row matches, or the query fails with a logged
     * SQLException, its fields stay as the constructor left them.
     */
    public PushNotificationModel getDeviceToken(String username) {
        PushNotificationModel p = new PushNotificationModel();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        StringBuilder query = new StringBuilder();

        // UNION merges doctor and patient rows and removes exact duplicates, and the username
        // filter is applied outside the derived table.
        query.append(" SELECT ")
                .append("     tmp.c_username, ")
                .append("     tmp.c_full_name, ")
                .append("     tmp.c_device_token  ")
                .append(" FROM ( ")
                .append("     SELECT  ")
                .append("     a.c_username, ")
                .append("     a.c_name AS c_full_name, ")
                .append("     a.c_device_token ")
                .append("     FROM app_fd_vip_doctor_reg a ")
                .append("     UNION ")
                .append("     SELECT  ")
                .append("     b.c_username, ")
                .append("     b.c_full_name, ")
                .append("     b.c_device_token ")
                .append("     FROM app_fd_vip_patient_reg b ) tmp  ")
                .append(" WHERE tmp.c_username = ? ");

        try (
                 Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query.toString());) {
             
            ps.setString(1, username);

            try (ResultSet rs = ps.executeQuery();) {
                // If the username exists in both tables with different names or tokens, several
                // rows come back and the last one read wins.
                while (rs.next()) {
                    p.setUsername(rs.getString("c_username"));
                    // The name is set to this fixed label, not to the selected c_full_name.
                    p.setName("DOBBS VIP Platform");
                    p.setDeviceToken(rs.getString("c_device_token"));
                }
            }

        } catch (SQLException err) {
            LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
        }
        return p;
    }

}
