/*
 * Renders a data list cell as a small HTML table of a doctor's operation days. format treats the
 * cell value as a parent record id, and getDoctorOprDay loads the matching rows. Each row becomes
 * one table row holding the day and its time range. A null value gives null, while no matching
 * rows or a failed query gives an empty table.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.OperationDay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListColumn;
import org.joget.apps.datalist.model.DataListColumnFormatDefault;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.StringUtil;

public class FormatDoctorOprDay extends DataListColumnFormatDefault {

    /**
     * Returned by getName, getDescription and getLabel alike, so this one string is the plugin's
     * name, description and label.
     */
    public static String pluginName = "DOBBS - Format Doctor Operation Day";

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
        // The cell value is the c_parent_id to look up; a null value skips the lookup and leaves
        // the cell null.
        String prosesId = value != null ? value.toString() : null;
        String result = null;
        if (value != null) {
            List <OperationDay> oprDay = new ArrayList<>();
            oprDay = getDoctorOprDay(prosesId);
                    
            StringBuilder html = new StringBuilder();
            html.append("<table style=\"width:200px !important;border-bottom: none !important;\">");
            for (OperationDay x : oprDay) {
                html.append("<tr>");
                    // Day and time are HTML-escaped so stored text appears as plain text inside
                    // the cell markup.
                    html.append("<td style=\"padding:2px !important;\">" + StringUtil.escapeString(x.getDay(), StringUtil.TYPE_HTML, null) +"</td> ");
                    html.append("<td style=\"padding:2px !important;\">" + StringUtil.escapeString(x.getTime(), StringUtil.TYPE_HTML, null) +"</td> ");
                html.append("</tr>");
            }
            html.append("</table>");
            result = html.toString();
        }
        return result;
    }
    
    /**
     * Errors are logged rather than thrown, so the caller gets a list that may be empty or hold
     * only the rows read before the failure.
     */
    public List <OperationDay> getDoctorOprDay(String processId) {
        List <OperationDay> operationDays = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The time column joins start and end with a dash, so 08:00 and 12:00 read as 08:00-12:00.
        // With no ORDER BY, rows arrive in whatever order the database returns them.
        String query = "SELECT c_day AS day, CONCAT (c_start_time,'-',c_end_time) AS time "
                + "FROM app_fd_vip_doc_opr_day "
                + "WHERE c_parent_id = ?";
        
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, processId);
            try ( ResultSet rs = ps.executeQuery()) {
                OperationDay operationDay;
                while (rs.next()) {
                    operationDay = new OperationDay();
                    operationDay.setDay(rs.getString("day"));
                    operationDay.setTime(rs.getString("time"));
                
                    operationDays.add(operationDay);                    
                } 
            }catch (SQLException sqlException) {
                LogUtil.error(this.getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        return operationDays;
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
