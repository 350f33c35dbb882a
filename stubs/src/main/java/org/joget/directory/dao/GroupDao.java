// Stands in for the Joget platform: directory groups (table dir_group).
package org.joget.directory.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.directory.model.Group;

public class GroupDao {

    /** The group, or null when there is none. */
    public Group getGroup(String id) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        try (Connection con = ds.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT id, name FROM dir_group WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only id and name are filled in here, though Joget's Group also has a
                    // description.
                    Group group = new Group();
                    group.setId(rs.getString("id"));
                    group.setName(rs.getString("name"));
                    return group;
                }
            }
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
        return null;
    }
}
