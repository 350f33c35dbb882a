/*
 * Brings up the plugin host for integration tests and gives subclasses JDBC and HTTP helpers
 * against it. startHost does its work only once per JVM, guarded by the static server field: it
 * drops every table, loads the schema named by the dobbs.schema property, starts the bundle from
 * dobbs.bundle and opens the HTTP server. Before each test emptyTables truncates every table,
 * reloads the schema and signs the thread out. insert, update, query and value each borrow a
 * connection from the host's setupDataSource and close it, while callService and serviceText reach
 * plugin services over HTTP on the port startHost recorded.
 */
package id.co.valroza.dobbs.plugin;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.joget.apps.app.service.AppUtil;
import org.joget.host.HostServer;
import org.joget.host.PluginHost;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the host once (both SQL files in the test database, the bundle in Felix, the HTTP server)
 * and empties every table before each test, so each test works on the rows it inserts.
 */
public abstract class HostTestSupport {

    /**
     * Port the HTTP server actually bound; it is only set once startHost has run, and callService
     * builds every URL from it.
     */
    protected static int port;
    /**
     * Shared by every subclass in the JVM; non-null means the host is already up.
     */
    private static Server server;

    @BeforeAll
    static void startHost() throws Exception {
        // Later test classes in the same JVM return here and reuse the running host and database.
        if (server != null) {
            return;
        }
        // Drops every table the connection's catalog lists, so the schema load below starts from
        // an empty database.
        try (Connection con = dataSource().getConnection(); Statement st = con.createStatement()) {
            for (String table : tables(con)) {
                st.execute("DROP TABLE `" + table + "`");
            }
        }
        PluginHost.createTables(Paths.get(System.getProperty("dobbs.schema")));
        // Felix keeps its bundle cache under target/felix-cache.
        PluginHost.start(new File(System.getProperty("dobbs.bundle")), new File("target/felix-cache"));
        // Port 0 lets the OS pick a free port; the next step reads the bound port back from the
        // first connector.
        server = HostServer.start(0);
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // TRUNCATE keeps the table definitions but removes every row, including rows a previous
        // test left.
        try (Connection con = dataSource().getConnection(); Statement st = con.createStatement()) {
            for (String table : tables(con)) {
                st.execute("TRUNCATE TABLE `" + table + "`");
            }
        }
        // Reloading the schema after truncating puts back the rows it seeds; tests read and update
        // the payment counter in app_env_variable right after this and expect the row to be there.
        PluginHost.createTables(Paths.get(System.getProperty("dobbs.schema")));
        // Resets the thread to anonymous, so a test that needs a user must call signIn itself.
        signIn(null);
    }

    private static List<String> tables(Connection con) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Lists only objects of type TABLE in the current catalog, with any name; views are not
        // returned.
        try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    protected static DataSource dataSource() {
        return (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
    }

    /** The current user of this thread, as the host sets it; null for anonymous. */
    protected static void signIn(String username) {
        ((WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager")).setCurrentThreadUser(username);
    }

    /** Name-value pairs as a map, in order. */
    protected static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Pairs alternate name and value, so the count must be even or pairs[i + 1] runs past the
        // end; a repeated name keeps its first position but takes the last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Inserts one row; the pairs are column names and values. */
    protected static void insert(String table, String... pairs) throws SQLException {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        for (int i = 0; i < pairs.length; i += 2) {
            columns.add(pairs[i]);
            marks.add("?");
        }
        // Column names go straight into the SQL text while values are bound as parameters; for
        // example insert("t", "id", "a", "c_x", "b") runs INSERT INTO t (id, c_x) VALUES (?, ?)
        // with a and b.
        update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")",
                java.util.stream.IntStream.range(0, pairs.length / 2).mapToObj(i -> pairs[i * 2 + 1]).toArray());
    }

    protected static int update(String sql, Object... params) throws SQLException {
        try (Connection con = dataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first question mark.
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** Each row as column label to value. */
    protected static List<Map<String, String>> query(String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection con = dataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        // Keys are column labels, so an alias becomes the key; SQL NULL comes back
                        // as a null value, and a repeated label keeps only the last column's
                        // value.
                        row.put(md.getColumnLabel(c), rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    protected static String value(String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = query(sql, params);
        // Null both when no row matches and when the first column is SQL NULL; the LinkedHashMap
        // keeps select order, so the iterator yields the first column.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** Calls a plugin's web service at the platform's URL; user null calls it anonymously. */
    protected static HttpResponse<byte[]> callService(String className, String user, String password,
            Map<String, String> params) throws Exception {
        StringJoiner query = new StringJoiner("&");
        for (Map.Entry<String, String> p : params.entrySet()) {
            // Keys and values are form-encoded in UTF-8, so a space becomes a plus sign.
            query.add(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        // The request goes to loopback at /jw/web/json/plugin/<className>/service with the encoded
        // pairs as the query string.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/jw/web/json/plugin/" + className + "/service?" + query));
        if (user != null) {
            // Basic auth is user:password in Base64; without a user no header is sent and the call
            // goes in anonymously.
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // A new client per call; the body is kept as raw bytes so callers decide how to decode it.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static String serviceText(String className, String user, String password, Map<String, String> params)
            throws Exception {
        // Decodes the body as UTF-8 whatever charset the response declares.
        return new String(callService(className, user, password, params).body(), StandardCharsets.UTF_8);
    }
}
