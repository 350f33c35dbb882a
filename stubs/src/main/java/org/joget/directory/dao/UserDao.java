// Stands in for the Joget platform: directory users (dir_user, with their dir_user_role and dir_user_group rows).
package org.joget.directory.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.directory.model.Group;
import org.joget.directory.model.Role;
import org.joget.directory.model.User;

public class UserDao {

    /** The user with its roles and groups, or null when there is none. */
    public User getUserById(String id) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT id, username, password, firstName, lastName, email, active FROM dir_user WHERE id = ?";
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // Only these seven columns and the user's roles and groups are loaded here.
                // Joget's User also carries fields such as time zone and locale, and they stay
                // unset.
                User user = new User();
                user.setId(rs.getString("id"));
                user.setUsername(rs.getString("username"));
                user.setPassword(rs.getString("password"));
                user.setFirstName(rs.getString("firstName"));
                user.setLastName(rs.getString("lastName"));
                user.setEmail(rs.getString("email"));
                int active = rs.getInt("active");
                user.setActive(rs.wasNull() ? null : active);
                user.setRoles(loadRoles(con, user.getId()));
                user.setGroups(loadGroups(con, user.getId()));
                return user;
            }
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
        return null;
    }

    /** Inserts the user with its roles and groups (null entries are skipped). */
    public boolean addUser(User user) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "INSERT INTO dir_user (id, username, password, firstName, lastName, email, active) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = ds.getConnection()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, user.getId());
                ps.setString(2, user.getUsername());
                ps.setString(3, user.getPassword());
                ps.setString(4, user.getFirstName());
                ps.setString(5, user.getLastName());
                ps.setString(6, user.getEmail());
                ps.setObject(7, user.getActive());
                ps.executeUpdate();
            }
            saveMemberships(con, user);
            con.commit();
            return true;
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            return false;
        }
    }

    /** Updates the user's row; its roles and groups are replaced when the user carries them. */
    public boolean updateUser(User user) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "UPDATE dir_user SET username = ?, password = ?, firstName = ?, lastName = ?, email = ?, active = ? WHERE id = ?";
        try (Connection con = ds.getConnection()) {
            con.setAutoCommit(false);
            int rows;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, user.getUsername());
                ps.setString(2, user.getPassword());
                ps.setString(3, user.getFirstName());
                ps.setString(4, user.getLastName());
                ps.setString(5, user.getEmail());
                ps.setObject(6, user.getActive());
                ps.setString(7, user.getId());
                rows = ps.executeUpdate();
            }
            if (rows > 0) {
                saveMemberships(con, user);
            }
            con.commit();
            return rows > 0;
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            return false;
        }
    }

    private void saveMemberships(Connection con, User user) throws SQLException {
        if (user.getRoles() != null) {
            Set<String> ids = new HashSet<>();
            for (Object o : user.getRoles()) {
                if (o instanceof Role) {
                    ids.add(((Role) o).getId());
                }
            }
            replace(con, "dir_user_role", "roleId", user.getId(), ids);
        }
        if (user.getGroups() != null) {
            Set<String> ids = new HashSet<>();
            for (Object o : user.getGroups()) {
                if (o instanceof Group) {
                    ids.add(((Group) o).getId());
                }
            }
            replace(con, "dir_user_group", "groupId", user.getId(), ids);
        }
    }

    private void replace(Connection con, String table, String column, String userId, Set<String> ids) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE userId = ?")) {
            ps.setString(1, userId);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (userId, " + column + ") VALUES (?, ?)")) {
            for (String id : ids) {
                ps.setString(1, userId);
                ps.setString(2, id);
                ps.executeUpdate();
            }
        }
    }

    private Set loadRoles(Connection con, String userId) throws SQLException {
        Set<Role> roles = new HashSet<>();
        String query = "SELECT r.id, r.name FROM dir_user_role ur JOIN dir_role r ON r.id = ur.roleId WHERE ur.userId = ?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Role role = new Role();
                    role.setId(rs.getString("id"));
                    role.setName(rs.getString("name"));
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    private Set loadGroups(Connection con, String userId) throws SQLException {
        Set<Group> groups = new HashSet<>();
        String query = "SELECT g.id, g.name FROM dir_user_group ug JOIN dir_group g ON g.id = ug.groupId WHERE ug.userId = ?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Group group = new Group();
                    group.setId(rs.getString("id"));
                    group.setName(rs.getString("name"));
                    groups.add(group);
                }
            }
        }
        return groups;
    }
}
