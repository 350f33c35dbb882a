// Stands in for the Joget platform: the outcome of starting a process.
package org.joget.workflow.model;

public class WorkflowProcessResult {

    private WorkflowProcess process;

    public WorkflowProcess getProcess() {
        return process;
    }

    public void setProcess(WorkflowProcess process) {
        this.process = process;
    }
}
