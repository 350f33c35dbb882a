// Stands in for the Joget platform: the workflow engine, reduced to recording started processes and variables.
package org.joget.workflow.model.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.UuidGenerator;
import org.joget.workflow.model.WorkflowProcess;
import org.joget.workflow.model.WorkflowProcessResult;

public class WorkflowManager {

    /**
     * Records a new process instance (wf_process) and its variables (wf_process_variable).
     * Returns null when it cannot be recorded; the error is logged.
     */
    public WorkflowProcessResult processStart(String processDefId, Map<String, String> variables) {
        // Unlike the real workflow engine, which starts the process and runs its first activities,
        // this stub only stores a new UUID instance id and the variables, and no activity is
        // created.
        String instanceId = UuidGenerator.getInstance().getUuid();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        try (Connection con = ds.getConnection()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO wf_process (id, processDefId, created) VALUES (?, ?, NOW())")) {
                ps.setString(1, instanceId);
                ps.setString(2, processDefId);
                ps.executeUpdate();
            }
            if (variables != null) {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO wf_process_variable (processId, name, value) VALUES (?, ?, ?)")) {
                    for (Map.Entry<String, String> e : variables.entrySet()) {
                        ps.setString(1, instanceId);
                        ps.setString(2, e.getKey());
                        ps.setString(3, e.getValue());
                        ps.executeUpdate();
                    }
                }
            }
            con.commit();
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            return null;
        }
        WorkflowProcess process = new WorkflowProcess();
        process.setInstanceId(instanceId);
        WorkflowProcessResult result = new WorkflowProcessResult();
        result.setProcess(process);
        return result;
    }

    /** Sets (or replaces) a variable of the activity in wf_activity_variable. */
    public void activityVariable(String activityId, String variableName, Object variableValue) {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "INSERT INTO wf_activity_variable (activityId, name, value) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE value = VALUES(value)";
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, activityId);
            ps.setString(2, variableName);
            ps.setString(3, variableValue != null ? variableValue.toString() : null);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        }
    }
}
