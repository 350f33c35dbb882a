// Stands in for the Joget platform: directory helpers.
package org.joget.directory.model.service;

public final class DirectoryUtil {

    private DirectoryUtil() {
    }

    /** No UserSecurity is configured on this host, so plugins fall back to md5Base16 passwords. */
    public static UserSecurity getUserSecurity() {
        return null;
    }
}
