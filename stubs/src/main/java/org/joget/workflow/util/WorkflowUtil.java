// Stands in for the Joget platform: the current user and HTTP request of this thread.
package org.joget.workflow.util;

import javax.servlet.http.HttpServletRequest;

import org.joget.apps.app.service.AppUtil;
import org.joget.workflow.model.service.WorkflowUserManager;

public final class WorkflowUtil {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private WorkflowUtil() {
    }

    public static String getCurrentUsername() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        return wum.getCurrentUsername();
    }

    /** The request being served on this thread, or null outside a request. */
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /** Host side: the request being served on this thread; null clears it. */
    public static void setHttpServletRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
