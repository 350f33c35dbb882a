// Stands in for the Joget platform: who the current thread acts for (bean "workflowUserManager").
package org.joget.workflow.model.service;

import org.joget.apps.app.service.AppUtil;
import org.joget.directory.dao.UserDao;
import org.joget.directory.model.User;

public class WorkflowUserManager {

    private static final String ROLE_ANONYMOUS = "roleAnonymous";

    private final ThreadLocal<String> currentUser = new ThreadLocal<>();

    /** Host side: the username the current thread acts for; null clears it (anonymous). */
    public void setCurrentThreadUser(String username) {
        if (username == null) {
            currentUser.remove();
        } else {
            currentUser.set(username);
        }
    }

    /** The current username, "roleAnonymous" when none is set. */
    public String getCurrentUsername() {
        String username = currentUser.get();
        return username != null ? username : ROLE_ANONYMOUS;
    }

    public boolean isCurrentUserAnonymous() {
        return currentUser.get() == null;
    }

    /**
     * The directory user of the current username. When there is none (anonymous, or a name not in
     * dir_user) a stand-in User with that username as id, username and first name and an empty
     * last name, so callers building "first last" display names keep working.
     */
    public User getCurrentUser() {
        String username = getCurrentUsername();
        UserDao userDao = (UserDao) AppUtil.getApplicationContext().getBean("userDao");
        User user = isCurrentUserAnonymous() ? null : userDao.getUserById(username);
        if (user == null) {
            user = new User();
            user.setId(username);
            user.setUsername(username);
            user.setFirstName(username);
            user.setLastName("");
        }
        return user;
    }
}
