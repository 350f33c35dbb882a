// Stands in for the Joget platform: how the host starts the plugin bundle and calls each kind of plugin.
package org.joget.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.joget.apps.app.model.DefaultHashVariablePlugin;
import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListActionDefault;
import org.joget.apps.datalist.model.DataListActionResult;
import org.joget.apps.datalist.model.DataListBinder;
import org.joget.apps.datalist.model.DataListColumn;
import org.joget.apps.datalist.model.DataListColumnFormatDefault;
import org.joget.apps.datalist.model.DataListFilterQueryObject;
import org.joget.apps.datalist.model.DataListFilterTypeDefault;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.ExtDefaultPlugin;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.WorkflowAssignment;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts an OSGi framework that exports the host's packages, installs the plugin bundle, and calls
 * the registered plugins the way the platform does. The HTTP runner and the tests share it.
 */
public final class PluginHost {

    private static final Pattern HASH_VARIABLE = Pattern.compile("#([A-Za-z0-9_]+)\\.([^#]+)#");

    private static Framework framework;

    private PluginHost() {
    }

    /** Creates the missing host and app tables: the host's own SQL file, then the app schema. */
    public static void createTables(Path appSchema) throws Exception {
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        try (InputStream host = PluginHost.class.getResourceAsStream("/host_schema.sql");
                InputStream app = Files.newInputStream(appSchema)) {
            HostDatabase.runScript(ds, host);
            HostDatabase.runScript(ds, app);
        }
    }

    /** Starts the framework, installs and starts the bundle, and hands its registry to the plugin manager. */
    public static synchronized Framework start(File bundleJar, File storage) throws Exception {
        if (framework != null) {
            return framework;
        }
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, hostPackages());
        Framework felix = new Felix(config);
        felix.start();
        Bundle bundle = felix.getBundleContext().installBundle(bundleJar.toURI().toString());
        bundle.start();
        pluginManager().setBundleContext(felix.getBundleContext());
        framework = felix;
        return felix;
    }

    /** The class names of the registered plugins. */
    public static TreeSet<String> registeredPlugins() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        ServiceReference<?>[] refs = framework.getBundleContext().getAllServiceReferences(null, null);
        for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
            if (ref.getBundle().getBundleId() != 0) {
                for (String name : (String[]) ref.getProperty(Constants.OBJECTCLASS)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    public static Object plugin(String className) {
        Object plugin = pluginManager().getPlugin(className);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin registered as " + className);
        }
        return plugin;
    }

    /** A plugin with the properties the designer would have set. */
    public static <T> T configured(String className, Class<T> type, Map<String, ?> properties) {
        T plugin = type.cast(plugin(className));
        ((ExtDefaultPlugin) plugin).setProperties(new HashMap<String, Object>(properties));
        return plugin;
    }

    /** The outcome of validating one field of a submitted form. */
    public static final class Validation {
        public final boolean passed;
        public final Map<String, String> errors;
        public final String decoration;

        Validation(boolean passed, Map<String, String> errors, String decoration) {
            this.passed = passed;
            this.errors = errors;
            this.decoration = decoration;
        }
    }

    /** Submits a form with these fields and runs the validator on the named field. */
    public static Validation validate(String className, Map<String, ?> properties, Map<String, String> fields,
            String field) {
        FormValidator validator = configured(className, FormValidator.class, properties);
        Form form = new Form();
        form.setProperty("id", "form");
        FormData formData = new FormData();
        Element validated = null;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            Element element = new Element();
            element.setProperty("id", entry.getKey());
            form.addChild(element);
            formData.addRequestParameterValues(entry.getKey(), new String[]{entry.getValue()});
            if (entry.getKey().equals(field)) {
                validated = element;
            }
        }
        if (validated == null) {
            validated = new Element();
            validated.setProperty("id", field);
            form.addChild(validated);
        }
        String value = fields.get(field);
        boolean passed = validator.validate(validated, formData, value == null ? new String[0] : new String[]{value});
        return new Validation(passed, new LinkedHashMap<>(formData.getFormErrors()), validator.getElementDecoration());
    }

    /** Formats one datalist cell; the row holds the other columns. */
    public static String format(String className, Map<String, ?> properties, Object value, Map<String, ?> row) {
        DataListColumnFormatDefault formatter = configured(className, DataListColumnFormatDefault.class, properties);
        DataListColumn column = new DataListColumn();
        return formatter.format(dataList(null), column, row, value);
    }

    /** Runs a datalist action on the selected row keys. */
    public static DataListActionResult action(String className, Map<String, ?> properties, String[] rowKeys) {
        DataListActionDefault action = configured(className, DataListActionDefault.class, properties);
        return action.executeAction(dataList(null), rowKeys);
    }

    /** Renders a datalist filter, with the request's filter parameters. */
    public static String filterTemplate(String className, Map<String, ?> properties, String name, String label,
            Map<String, String> parameters) {
        DataListFilterTypeDefault filter = configured(className, DataListFilterTypeDefault.class, properties);
        return filter.getTemplate(dataList(parameters), name, label);
    }

    /** The query a datalist filter adds for the request's filter parameters. */
    public static DataListFilterQueryObject filterQuery(String className, Map<String, ?> properties, String name,
            Map<String, String> parameters) {
        DataListFilterTypeDefault filter = configured(className, DataListFilterTypeDefault.class, properties);
        return filter.getQueryObject(dataList(parameters), name);
    }

    private static DataList dataList(Map<String, String> parameters) {
        DataList dataList = new DataList();
        dataList.setId("list");
        dataList.setBinder(new DataListBinder() {
        });
        if (parameters != null) {
            dataList.setRequestParameters(parameters);
        }
        return dataList;
    }

    /** Replaces each #prefix.key# with what the hash variable plugin of that prefix gives. */
    public static String hashVariables(String text) throws Exception {
        Map<String, DefaultHashVariablePlugin> byPrefix = new HashMap<>();
        for (String name : registeredPlugins()) {
            Object plugin = plugin(name);
            if (plugin instanceof DefaultHashVariablePlugin) {
                byPrefix.put(((DefaultHashVariablePlugin) plugin).getPrefix(), (DefaultHashVariablePlugin) plugin);
            }
        }
        Matcher m = HASH_VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            DefaultHashVariablePlugin plugin = byPrefix.get(m.group(1));
            String value = plugin == null ? m.group() : plugin.processHashVariable(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Runs a process or scheduled tool as the activity of this process would. */
    public static Object runTool(String className, Map<String, ?> properties, String processId, String activityId) {
        DefaultApplicationPlugin tool = configured(className, DefaultApplicationPlugin.class, properties);
        WorkflowAssignment assignment = new WorkflowAssignment();
        assignment.setProcessId(processId);
        assignment.setActivityId(activityId);
        Map<String, Object> map = new HashMap<String, Object>(properties);
        map.put("workflowAssignment", assignment);
        map.put("pluginManager", pluginManager());
        return tool.execute(map);
    }

    public static PluginManager pluginManager() {
        return (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
    }

    /** The org.joget packages of this stand-in, and the libraries the host shares with plugins. */
    private static String hostPackages() throws Exception {
        TreeSet<String> packages = new TreeSet<>();
        URL location = PluginHost.class.getProtectionDomain().getCodeSource().getLocation();
        File source = new File(location.toURI());
        if (source.isDirectory()) {
            Path root = source.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> packages.add(root.relativize(p.getParent()).toString().replace(File.separatorChar, '.')));
            }
        } else {
            try (JarFile jar = new JarFile(source)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class") && name.contains("/")) {
                        packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                    }
                }
            }
        }
        packages.removeIf(p -> !p.startsWith("org.joget."));
        StringBuilder extra = new StringBuilder(
                "javax.servlet;version=3.1.0,javax.servlet.http;version=3.1.0,org.json;version=20240303.0.0,"
                + "org.springframework.context");
        for (String p : packages) {
            extra.append(',').append(p);
        }
        return extra.toString();
    }
}
