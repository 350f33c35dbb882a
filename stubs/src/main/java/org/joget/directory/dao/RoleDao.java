// Stands in for the Joget platform: directory roles (table dir_role).
package org.joget.directory.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.directory.model.Role;

public class RoleDao {

    /** The role, or null when there is none. */
    public Role getRole(String id) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        try (Connection con = ds.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT id, name FROM dir_role WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only id and name are filled in here, though Joget's Role also has a
                    // description.
                    Role role = new Role();
                    role.setId(rs.getString("id"));
                    role.setName(rs.getString("name"));
                    return role;
                }
            }
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
        return null;
    }
}
