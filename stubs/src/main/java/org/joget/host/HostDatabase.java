// Stands in for the Joget platform: runs the host's (and the app's) SQL scripts.
package org.joget.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public final class HostDatabase {

    private HostDatabase() {
    }

    /**
     * Runs the script statement by statement: a statement ends with a line ending in ';', lines
     * starting with "--" and blank lines are skipped. A failing statement stops the run with an
     * IllegalStateException naming it.
     */
    public static void runScript(DataSource ds, InputStream sql) {
        StringBuilder statement = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(sql, StandardCharsets.UTF_8));
             Connection con = ds.getConnection();
             Statement st = con.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                if (trimmed.endsWith(";")) {
                    statement.append(trimmed, 0, trimmed.length() - 1);
                    execute(st, statement.toString());
                    statement.setLength(0);
                } else {
                    statement.append(line).append('\n');
                }
            }
            execute(st, statement.toString());
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("SQL script failed: " + e.getMessage(), e);
        }
    }

    private static void execute(Statement st, String sql) {
        if (sql.trim().isEmpty()) {
            return;
        }
        try {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL statement failed: " + sql + " : " + e.getMessage(), e);
        }
    }
}
