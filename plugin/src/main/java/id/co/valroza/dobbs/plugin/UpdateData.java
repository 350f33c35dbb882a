/*
 * Joget process tool that deletes a single fixed row from the subscription detail table, the one
 * whose id is written into the query, and logs a line if a row was removed. It ignores the
 * properties map it is given.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;

/**
 *
 * This plugin deletes a subscription detail record
 *
 */
public class UpdateData extends DefaultApplicationPlugin {

    public Object execute(Map map) {
        deleteSubscriptionDetail();
        return null;
    }

    public void deleteSubscriptionDetail() {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "DELETE FROM app_fd_vip_subscription_det WHERE id = '130d9d42-5727-4799-9887-0057c075ae30' ";

        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(query);) {
            // executeUpdate returns the number of deleted rows, so once the row is gone a later
            // run gets 0 and logs nothing. Errors are logged and not rethrown.
            int i = ps.executeUpdate();

            if (i > 0) {
                LogUtil.info(getClassName(), ".......... Subscription Det............");
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "DOBBS - Update Data";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Update Data";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Update Data";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return null;
    }
}
