// Stands in for the Joget platform: environment variables stored in app_env_variable.
package org.joget.apps.app.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.model.AppDefinition;
import org.joget.apps.app.model.EnvironmentVariable;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

public class EnvironmentVariableDao {

    /** The variable of that app, or null when there is none (or the query fails). */
    public EnvironmentVariable loadById(String id, AppDefinition appDef) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT appId, id, value FROM app_env_variable WHERE appId = ? AND id = ?";
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, appDef.getAppId());
            ps.setString(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    EnvironmentVariable ev = new EnvironmentVariable();
                    ev.setAppId(rs.getString("appId"));
                    ev.setId(rs.getString("id"));
                    ev.setValue(rs.getString("value"));
                    return ev;
                }
            }
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
        return null;
    }

    /** Stores the variable's value in its existing row. */
    public void update(EnvironmentVariable ev) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "UPDATE app_env_variable SET value = ? WHERE appId = ? AND id = ?";
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, ev.getValue());
            ps.setString(2, ev.getAppId());
            ps.setString(3, ev.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
    }
}
