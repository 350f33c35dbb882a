// Stands in for the Joget platform: a started process instance.
package org.joget.workflow.model;

public class WorkflowProcess {

    private String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
