/*
 * Builds a patient-registration link for a workflow activity. execute resolves the origin process
 * id and reads the invite row whose id matches it through getInviteData. It then appends the
 * invite's fields as query parameters to the base address held in the app's
 * "url_patient_registration" environment variable, URL-encodes the result and stores it as the
 * activity variable "url". The remaining methods give the plugin's fixed name, label, description
 * and version and declare no configurable properties.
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

public class GenerateLinkPatient extends DefaultApplicationPlugin {

    @Override
    public Object execute(Map properties) {
        
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        WorkflowAssignment workflowAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        // The origin process id is the key of the invite record, so the lookup below finds the
        // invite created for the process this activity belongs to.
        String processId = appService.getOriginProcessId(workflowAssignment.getProcessId()); 
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        PluginManager pluginManager = (PluginManager) properties.get("pluginManager");        
        WorkflowManager wm = (WorkflowManager) pluginManager.getBean("workflowManager");
        
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        EnvironmentVariableDao environmentVariableDao = (EnvironmentVariableDao) AppUtil.getApplicationContext().getBean("environmentVariableDao");
        EnvironmentVariable linkPatient = environmentVariableDao.loadById("url_patient_registration", appDef);

        // This value is the base address that the query string is appended to.
        String link = linkPatient.getValue();
        String url = "#";
        
        // Each field defaults to "-", so when no invite row matches, the link still carries every
        // parameter, each with that placeholder.
        String  id_invite = "-", doctor = "-", email = "-", fullname = "-", phone = "-", date_expired = "-";

        LogUtil.info(getClass().getName(), "id invite :" +processId);
        
        List<Invite> invites = new ArrayList<Invite>();        
        invites = getInviteData(processId);
        
        // If several rows came back, the last row's values would win; with none, the defaults
        // above stay.
        for(Invite x : invites){
            id_invite = x.getId_invite();
            doctor = x.getDoctor();
            email = x.getEmail();
            fullname = x.getFullname();
            phone = x.getPhone();
            date_expired = x.getDate_expired();
        }
        
        // Values are joined as they are. For example, with base B, doctor D and email E the string
        // begins "B?doctor=D&email=E" and ends with the id_invite and date_expired pairs; encoding
        // happens in one step next.
        String set_url = link + "?doctor="+doctor+"&email="+email+"&fullname="+fullname+"&phone="+phone+"&id_invite="+id_invite+"&date_expired="+date_expired;
        
        // The "#" default never reaches the activity variable, since url is reassigned here before
        // it is logged or stored.
        url = StringUtil.encodeUrlParam(set_url);
        LogUtil.info(getClass().getName(), "url :" +url);   
        
        // The variable is set through the plugin manager's workflowManager on the current
        // activity, so later steps of the process can read it as "url".
        wm.activityVariable(workflowAssignment.getActivityId(), "url", url);

        return null;
    }

    /**
     * Returns every row of app_fd_vip_invite_patient with the given id, mapping c_username to the
     * doctor field. SQL errors are logged and swallowed, so a failed lookup yields an empty or
     * partial list and execute carries on with whatever it got.
     */
    public List<Invite> getInviteData(String processId) {
        List<Invite> invites = new ArrayList<>();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT id, c_username, c_email_address, c_patient_name, c_mobile_no, c_date_expired FROM app_fd_vip_invite_patient where id = ? ";
        // The nested try-with-resources blocks close the result set, statement and connection in
        // reverse order, even when a query throws.
        try (Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, processId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Invite invite = new Invite();
                        invite.setId_invite(rs.getString("id"));
                        invite.setDoctor(rs.getString("c_username"));
                        invite.setEmail(rs.getString("c_email_address"));
                        invite.setFullname(rs.getString("c_patient_name"));
                        invite.setPhone(rs.getString("c_mobile_no"));
                        invite.setDate_expired(rs.getString("c_date_expired"));
                        invites.add(invite);
                    }
                } catch (SQLException sqlException) {
                    LogUtil.error(getClass().getName(), sqlException, "Error : " + sqlException.getMessage());
                }
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return invites;
    }

    @Override
    public String getName() {
        return "DOBBS - Link Patient Registration ";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "DOBBS - Link Patient Registration ";
    }

    @Override
    public String getLabel() {
        return "DOBBS - Link Patient Registration ";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // Returning null means the plugin offers no configuration form.
        return null;
    }
    
}
