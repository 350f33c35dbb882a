// Stands in for the Joget platform: logging to the console.
package org.joget.commons.util;

import java.time.LocalDateTime;

public final class LogUtil {

    private LogUtil() {
    }

    public static void info(String className, String message) {
        // Prints to the console, unlike Joget's LogUtil, which logs through a logger named by
        // className.
        System.out.println(line("INFO", className, message));
    }

    public static void error(String className, Throwable e, String message) {
        System.err.println(line("ERROR", className, message));
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }

    private static String line(String level, String className, String message) {
        return LocalDateTime.now() + " " + level + " [" + className + "] " + message;
    }
}
