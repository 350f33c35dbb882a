// Stands in for the Joget platform: a pluggable password / user-lifecycle policy of the directory.
package org.joget.directory.model.service;

import org.joget.directory.model.User;

public interface UserSecurity {

    String encryptPassword(String username, String password);

    void insertUserPostProcessing(User user);

    void updateUserPostProcessing(User user);
}
