// Stands in for the Joget platform: finds plugins in the OSGi registry and renders their FreeMarker templates.
package org.joget.plugin.base;

import java.io.StringWriter;
import java.util.Map;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

public class PluginManager {

    private volatile BundleContext bundleContext;

    /** Host side: set once the OSGi framework holding the plugin bundle is started. */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /** The plugin registered as an OSGi service under that class name, or null. */
    public Object getPlugin(String className) {
        BundleContext context = bundleContext;
        if (context == null || className == null) {
            return null;
        }
        // All references, not only those whose class this host's loader sees the same way: the
        // plugin classes live in the bundle's own class loader.
        try {
            ServiceReference<?>[] refs = context.getAllServiceReferences(className, null);
            return refs != null ? context.getService(refs[0]) : null;
        } catch (InvalidSyntaxException e) {
            return null;
        }
    }

    public Object getBean(String name) {
        return AppUtil.getApplicationContext().getBean(name);
    }

    /**
     * Renders the template at templatePath, read through the plugin's own class loader, with data
     * as its model. translationPath is not used (no message bundles here). Returns "" when the
     * plugin or the template cannot be loaded or rendered; the error is logged.
     */
    public String getPluginFreeMarkerTemplate(Map data, String pluginClassName, String templatePath, String translationPath) {
        Object plugin = getPlugin(pluginClassName);
        if (plugin == null) {
            LogUtil.error(PluginManager.class.getName(), null, "Plugin not found: " + pluginClassName);
            return "";
        }
        try {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
            cfg.setDefaultEncoding("UTF-8");
            cfg.setTemplateLoader(new ClassTemplateLoader(plugin.getClass(), "/"));
            Template template = cfg.getTemplate(templatePath);
            StringWriter out = new StringWriter();
            template.process(data, out);
            return out.toString();
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, "Template " + templatePath + " failed: " + e.getMessage());
            return "";
        }
    }
}
