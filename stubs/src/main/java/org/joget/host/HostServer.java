// Stands in for the Joget platform: the HTTP runner that starts the plugin bundle and serves its plugins.
package org.joget.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataListActionResult;
import org.joget.apps.datalist.model.DataListFilterQueryObject;
import org.joget.commons.util.StringUtil;
import org.joget.plugin.base.ExtDefaultPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.joget.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the registered plugins over HTTP: web services at the platform's own URL, the host's
 * other calls under /host, and the push-service stand-in at /fcm/send. HTTP Basic credentials of
 * a directory user make that user the current user of the request; without them it is anonymous.
 */
public class HostServer extends HttpServlet {

    private static final Pattern SERVICE = Pattern.compile("/jw/web/json/plugin/([^/]+)/service");
    private static final Pattern HOST = Pattern.compile("/host/([a-z]+)(?:/([^/]+))?");

    /** Serves on 127.0.0.1 at this port (0 = any free port); PluginHost.start must have run. */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HostServer()), "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Creates the missing tables, starts the bundle, lists its plugins and serves them. */
    public static void main(String[] args) throws Exception {
        String bundle = HostSettings.get("dobbs.bundle") != null ? HostSettings.get("dobbs.bundle") : "plugin/target/dobbs-plugin-1.0.0.jar";
        String schema = HostSettings.get("dobbs.schema") != null ? HostSettings.get("dobbs.schema") : "plugin/schema/dobbs_app.sql";
        PluginHost.createTables(Paths.get(schema));
        PluginHost.start(new File(bundle), new File("stubs/target/felix-cache"));
        for (String name : PluginHost.registeredPlugins()) {
            System.out.println("Registered " + name);
        }
        int port = Integer.parseInt(HostSettings.get("dobbs.http.port"));
        Server server = start(port);
        System.out.println("Serving on http://127.0.0.1:" + port);
        server.join();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WorkflowUserManager users = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        try {
            users.setCurrentThreadUser(signedIn(request));
            // The plugins see the platform's context path, as they would under Joget.
            WorkflowUtil.setHttpServletRequest(new HttpServletRequestWrapper(request) {
                @Override
                public String getContextPath() {
                    return "/jw";
                }
            });
            String path = request.getRequestURI();
            Matcher service = SERVICE.matcher(path);
            Matcher host = HOST.matcher(path);
            if (service.matches()) {
                Object plugin = PluginHost.pluginManager().getPlugin(service.group(1));
                if (plugin instanceof PluginWebSupport) {
                    ((PluginWebSupport) plugin).webService(WorkflowUtil.getHttpServletRequest(), response);
                } else {
                    response.sendError(404);
                }
            } else if (path.equals("/fcm/send") && "POST".equals(request.getMethod())) {
                push(request, response);
            } else if (host.matches()) {
                Object answer = host(host.group(1), host.group(2), request);
                if (answer == null) {
                    response.sendError(404);
                } else {
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(answer.toString());
                }
            } else {
                response.sendError(404);
            }
        } catch (IllegalArgumentException e) {
            response.sendError(404, e.getMessage());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            users.setCurrentThreadUser(null);
            WorkflowUtil.setHttpServletRequest(null);
        }
    }

    /** The host's calls: what each answers, or null for an unknown call. */
    private static Object host(String call, String className, HttpServletRequest request) throws Exception {
        if ("plugins".equals(call)) {
            return new JSONArray(PluginHost.registeredPlugins());
        }
        if (className != null && "properties".equals(call)) {
            String options = ((ExtDefaultPlugin) PluginHost.plugin(className)).getPropertyOptions();
            return options == null ? "" : options;
        }
        if (!"POST".equals(request.getMethod())) {
            return null;
        }
        JSONObject body = new JSONObject(new JSONTokener(request.getReader()));
        Map<String, Object> properties = body.has("properties") ? body.getJSONObject("properties").toMap() : new LinkedHashMap<>();
        JSONObject answer = new JSONObject();
        if ("hash".equals(call)) {
            return answer.put("result", PluginHost.hashVariables(body.getString("text")));
        } else if (className == null) {
            return null;
        } else if ("validate".equals(call)) {
            PluginHost.Validation v = PluginHost.validate(className, properties, strings(body.optJSONObject("fields")),
                    body.getString("field"));
            return answer.put("passed", v.passed).put("errors", new JSONObject(v.errors))
                    .put("decoration", orNull(v.decoration));
        } else if ("format".equals(call)) {
            Map<String, Object> row = body.has("row") ? body.getJSONObject("row").toMap() : new LinkedHashMap<>();
            Object value = body.isNull("value") ? null : body.get("value");
            return answer.put("result", orNull(PluginHost.format(className, properties, value, row)));
        } else if ("action".equals(call)) {
            JSONArray keys = body.optJSONArray("rowKeys");
            String[] rowKeys = new String[keys == null ? 0 : keys.length()];
            for (int i = 0; i < rowKeys.length; i++) {
                rowKeys[i] = keys.getString(i);
            }
            DataListActionResult result = PluginHost.action(className, properties, rowKeys);
            return answer.put("type", orNull(result == null ? null : result.getType()))
                    .put("url", orNull(result == null ? null : result.getUrl()));
        } else if ("filter".equals(call)) {
            Map<String, String> parameters = strings(body.optJSONObject("parameters"));
            String name = body.getString("name");
            DataListFilterQueryObject query = PluginHost.filterQuery(className, properties, name, parameters);
            return answer.put("template", orNull(PluginHost.filterTemplate(className, properties, name,
                    body.optString("label", name), parameters)))
                    .put("query", orNull(query == null ? null : query.getQuery()))
                    .put("values", query == null || query.getValues() == null ? new JSONArray() : new JSONArray(query.getValues()));
        } else if ("tool".equals(call)) {
            return tool(className, properties, body.getString("processId"));
        }
        return null;
    }

    /** Runs a tool and answers the activity variables it set and the processes it started. */
    private static JSONObject tool(String className, Map<String, Object> properties, String processId) throws SQLException {
        String activityId = processId + "_tool";
        Set<String> before = new HashSet<>();
        for (Map<String, String> row : rows("SELECT id FROM wf_process")) {
            before.add(row.get("id"));
        }
        PluginHost.runTool(className, properties, processId, activityId);
        JSONObject variables = new JSONObject();
        for (Map<String, String> row : rows("SELECT name, value FROM wf_activity_variable WHERE activityId = ?", activityId)) {
            variables.put(row.get("name"), orNull(row.get("value")));
        }
        JSONArray started = new JSONArray();
        for (Map<String, String> process : rows("SELECT id, processDefId FROM wf_process ORDER BY created, id")) {
            if (!before.contains(process.get("id"))) {
                JSONObject processVariables = new JSONObject();
                for (Map<String, String> row : rows("SELECT name, value FROM wf_process_variable WHERE processId = ?", process.get("id"))) {
                    processVariables.put(row.get("name"), orNull(row.get("value")));
                }
                started.put(new JSONObject().put("id", process.get("id")).put("processDefId", process.get("processDefId"))
                        .put("variables", processVariables));
            }
        }
        return new JSONObject().put("activityVariables", variables).put("processesStarted", started);
    }

    /** The push-service stand-in: records what a plugin sent when its key matches the setting. */
    private static void push(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException {
        if (!("key=" + HostSettings.get("dobbs.push.key")).equals(request.getHeader("Authorization"))) {
            response.sendError(401);
            return;
        }
        JSONObject body = new JSONObject(new JSONTokener(request.getReader()));
        JSONObject notification = body.optJSONObject("notification");
        try (Connection con = dataSource().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO host_push (device_token, title, body, received) VALUES (?, ?, ?, NOW())")) {
            ps.setString(1, body.optString("to", null));
            ps.setString(2, notification == null ? null : notification.optString("title", null));
            ps.setString(3, notification == null ? null : notification.optString("body", null));
            ps.executeUpdate();
        }
        response.setContentType("application/json");
        response.getWriter().write(new JSONObject().put("success", 1).toString());
    }

    /** The directory user named by the request's Basic credentials, or null for anonymous. */
    private static String signedIn(HttpServletRequest request) throws SQLException {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (pair.length < 2) {
            return null;
        }
        // The directory stores md5Base16 of the password.
        for (Map<String, String> row : rows("SELECT password FROM dir_user WHERE username = ? AND active = 1", pair[0])) {
            if (StringUtil.md5Base16(pair[1]).equalsIgnoreCase(row.get("password"))) {
                return pair[0];
            }
        }
        return null;
    }

    private static List<Map<String, String>> rows(String sql, String... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection con = dataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.put(rs.getMetaData().getColumnLabel(c), rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static DataSource dataSource() {
        return (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
    }

    private static Map<String, String> strings(JSONObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        if (object != null) {
            for (String key : object.keySet()) {
                map.put(key, object.isNull(key) ? null : String.valueOf(object.get(key)));
            }
        }
        return map;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
