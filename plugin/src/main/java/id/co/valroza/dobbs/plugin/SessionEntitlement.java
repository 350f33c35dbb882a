/*
 * Renders a subscription type's session entitlements as a two-row HTML table, Visit and TM. format
 * treats the cell value as the subscription id and calls getVisit and getTM. Each of those runs
 * its own query on app_fd_vip_mst_subscription for one per-month column. A null value gives null;
 * otherwise the table is built, with an empty amount where no row matched or the query failed.
 */
package id.co.valroza.dobbs.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListColumn;
import org.joget.apps.datalist.model.DataListColumnFormatDefault;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.StringUtil;

public class SessionEntitlement extends DataListColumnFormatDefault {

    public static String pluginName = "DOBBS - Session Entitlement";
    
    @Override
    public String getName() {
       return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String format(DataList dl, DataListColumn dlc, Object row, Object value) {
        String result = null;
        
        if (value != null ) {
            String subsType = value.toString();
            // The two lookups are independent: one can fail and leave its amount empty while the
            // other still shows.
            String visit = getVisit(subsType);
            String tm =getTM(subsType);
            
            StringBuilder html = new StringBuilder();
            // Each row pairs a fixed label with a colon and the amount, for example Visit : 4.
            html.append("<table style=\"border-bottom: none !important;\">");
            html.append("<tr>");
            html.append("<td style=\"padding:2px !important; width:20%\">Visit</td> ");
            // Amounts are HTML-escaped before being placed in the cell markup.
            html.append("<td style=\"padding:2px !important;\"> : " + StringUtil.escapeString(visit, StringUtil.TYPE_HTML, null) +"</td> ");
            html.append("</tr>");
            html.append("<tr>");
            html.append("<td style=\"padding:2px !important; width:20%\">TM</td> ");
            html.append("<td style=\"padding:2px !important;\"> : " + StringUtil.escapeString(tm, StringUtil.TYPE_HTML, null) +"</td> ");
            html.append("</tr>");
            
            html.append("</table>");
            result = html.toString();
            
        }
        return result;
    }

    /**
     * Returns c_dv_per_month for the id. If several rows match, the last one read wins; no match
     * or a logged SQL error leaves the empty string.
     */
    private String getVisit(String subsType) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT c_dv_per_month as jumlah FROM app_fd_vip_mst_subscription "
                + "WHERE id = ? ";
        
        // Try-with-resources closes the connection and statement. The inner catch covers running
        // the query and reading rows; the outer one covers connecting and preparing.
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {            
            ps.setString(1,subsType);
            try ( ResultSet rs = ps.executeQuery()) {                                
                while (rs.next()) {
                   result = rs.getString("jumlah");                
                }
            }catch (SQLException sqlException) {
                LogUtil.error(this.getClass().getName(), sqlException, "Error :" + sqlException.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error:" + ex.getMessage());
        } 
        return result;
    }

    /**
     * Mirrors getVisit but reads c_tm_per_month over a second connection, so each rendered cell
     * makes two database round trips.
     */
    private String getTM(String subsType) {
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT c_tm_per_month as jumlah FROM app_fd_vip_mst_subscription "
                + "WHERE id = ? ";
        
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1,subsType);
            try ( ResultSet rs = ps.executeQuery()) {                                
                while (rs.next()) {
                   result = rs.getString("jumlah");               
                }
            }catch (SQLException sqlException) {
                LogUtil.error(this.getClass().getName(), sqlException, "Error :" + sqlException.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error:" + ex.getMessage());
        } 
        return result;
    }

    @Override
    public String getLabel() {
        return pluginName;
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
