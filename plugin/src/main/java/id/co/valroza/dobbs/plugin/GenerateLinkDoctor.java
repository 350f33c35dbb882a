/*
 * Builds a pre-filled doctor registration link for one invite and stores it as the activity
 * variable "url". The base address comes from the url_doctor_registration environment variable.
 * The invite's name, email, phone, NRIC and MMC come from the app_fd_vip_invite_doctor row whose
 * id is the origin process id. Because getInviteData logs and swallows SQL errors, a missing row
 * or a failed query still produces a link, carrying "-" in place of each invite field.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Invite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.dao.EnvironmentVariableDao;
import org.joget.apps.app.model.AppDefinition;
import org.joget.apps.app.model.EnvironmentVariable;
import org.joget.apps.app.service.AppService;
import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.StringUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowAssignment;
import org.joget.workflow.model.service.WorkflowManager;

public class GenerateLinkDoctor extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map params) {
        
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) params.get("workflowAssignment");
        // The origin process id serves both as the invite row id and as the id_invite parameter of
        // the link.
        String processId = appService.getOriginProcessId(workflowAssignment.getProcessId());
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        PluginManager pluginManager = (PluginManager) params.get("pluginManager");
        // The activity variable below is written through this WorkflowManager, which comes from
        // the plugin manager passed in params.
        WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        
        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        EnvironmentVariable linkDoctor = environmentVariableDao.loadById("url_doctor_registration", appDef);
        String link = linkDoctor.getValue();
        
        String url = "#"; //default url
        // These placeholders stay when no invite row is found. The link then ends with
        // ?name=-&email=-&personal_telephone=-&mykad_no=-&mmc_no=- followed by &id_invite and the
        // process id.
        String id_invite = "-";
        String doctor = "-";
        String email = "-";
        String nric = "-";
        String phone = "-";
        String mmc = "-";

        LogUtil.info(getClassName(), "id invite :" + processId);

        List<Invite> invites = new ArrayList<Invite>();
        invites = getInviteData(processId);
        // If several rows matched, the values of the last one win.
        for (Invite x : invites) {
            id_invite = x.getId_invite();
            doctor = x.getDoctor();
            email = x.getEmail();
            nric = x.getNric();
            phone = x.getPhone();
            mmc = x.getMmc();

        }
        // Field values are appended without encoding; the whole assembled string goes to
        // encodeUrlParam below. A null column is appended as the text null. id_invite uses
        // processId, which equals the row's id because the query filters on it.
        String set_url = link 
                + "?name=" + doctor
                +"&email=" + email 
                + "&personal_telephone=" + phone 
                + "&mykad_no=" + nric 
                +"&mmc_no=" + mmc 
                +"&id_invite=" + processId;

        url = StringUtil.encodeUrlParam(set_url);
        
        LogUtil.info(getClassName(), "url :" + url);

        // The link is set on the current activity under the name "url". The method returns null,
        // so it reports no result of its own.
        wm.activityVariable(workflowAssignment.getActivityId(), "url", url);
        return null;
    }

    public List<Invite> getInviteData(String processId) {

        List<Invite> invites = new ArrayList<Invite>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        String query = "SELECT id, c_doctor_name, c_email_address, c_mobile_no, c_nric, c_mmc FROM app_fd_vip_invite_doctor"
                + " where id = ? ";

        try (
             Connection con = ds.getConnection();
             PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, processId);

            // Each matching row becomes one Invite, in result order.
            try (ResultSet rs = ps.executeQuery();) {

                while (rs.next()) {
                    Invite invite = new Invite();

                    invite.setId_invite(rs.getString("id"));
                    invite.setDoctor(rs.getString("c_doctor_name"));
                    invite.setEmail(rs.getString("c_email_address"));
                    invite.setPhone(rs.getString("c_mobile_no"));
                    invite.setNric(rs.getString("c_nric"));
                    invite.setMmc(rs.getString("c_mmc"));
                    
                    invites.add(invite);
                }

            } catch (SQLException sqlEx) {
                // If reading fails partway through, the error is only logged and the rows read so
                // far are returned.
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }

        } catch (SQLException ex) {
            // If getting the connection or preparing the statement fails, the list comes back
            // empty and execute builds the link from the "-" placeholders.
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return invites;
    }

    @Override
    public String getName() {
        return "DOBBS - Link Doctor Registration ";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Link Doctor Registration ";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Link Doctor Registration ";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null gives the plugin no configurable properties.
        return null;
    }
}
