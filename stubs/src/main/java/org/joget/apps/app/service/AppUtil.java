// Stands in for the Joget platform: the host's Spring context and app helpers.
package org.joget.apps.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.joget.apps.app.dao.EnvironmentVariableDao;
import org.joget.apps.app.model.AppDefinition;
import org.joget.apps.datalist.service.DataListService;
import org.joget.commons.util.LogUtil;
import org.joget.directory.dao.GroupDao;
import org.joget.directory.dao.RoleDao;
import org.joget.directory.dao.UserDao;
import org.joget.host.HostDataSource;
import org.joget.host.HostSettings;
import org.joget.plugin.base.PluginManager;
import org.joget.workflow.model.service.WorkflowManager;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public final class AppUtil {

    private static volatile GenericApplicationContext context;

    private AppUtil() {
    }

    /** The host's beans by name, built on first use. */
    public static ApplicationContext getApplicationContext() {
        // Builds its own context holding only these ten beans, on the first call. In Joget, the
        // context is the running platform's own and is set when the platform starts.
        GenericApplicationContext ctx = context;
        if (ctx == null) {
            synchronized (AppUtil.class) {
                ctx = context;
                if (ctx == null) {
                    ctx = new GenericApplicationContext();
                    ctx.setClassLoader(AppUtil.class.getClassLoader());
                    ctx.registerBean("setupDataSource", HostDataSource.class);
                    ctx.registerBean("appService", AppService.class);
                    ctx.registerBean("environmentVariableDao", EnvironmentVariableDao.class);
                    ctx.registerBean("userDao", UserDao.class);
                    ctx.registerBean("roleDao", RoleDao.class);
                    ctx.registerBean("groupDao", GroupDao.class);
                    ctx.registerBean("workflowManager", WorkflowManager.class);
                    ctx.registerBean("workflowUserManager", WorkflowUserManager.class);
                    ctx.registerBean("dataListService", DataListService.class);
                    ctx.registerBean("pluginManager", PluginManager.class);
                    ctx.refresh();
                    context = ctx;
                }
            }
        }
        return ctx;
    }

    /** The app of setting dobbs.app.id. */
    public static AppDefinition getCurrentAppDefinition() {
        // This is always the app named by the dobbs.app.id setting. In Joget, it is the app of the
        // current request or thread.
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId(HostSettings.get("dobbs.app.id"));
        return appDef;
    }

    /** The resource as UTF-8 text from that plugin's class loader, or null when plugin or resource is missing. */
    public static String readPluginResource(String pluginName, String resourceUrl) {
        PluginManager pluginManager = (PluginManager) getApplicationContext().getBean("pluginManager");
        Object plugin = pluginManager.getPlugin(pluginName);
        if (plugin == null || resourceUrl == null) {
            return null;
        }
        String path = resourceUrl.startsWith("/") ? resourceUrl.substring(1) : resourceUrl;
        ClassLoader loader = plugin.getClass().getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error(AppUtil.class.getName(), e, "Error : " + e.getMessage());
            return null;
        }
    }

    /**
     * Same as readPluginResource(pluginName, resourceUrl): there are no message bundles here, so
     * arguments, the flag and the translation path change nothing.
     */
    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean removeNewLines, String translationPath) {
        return readPluginResource(pluginName, resourceUrl);
    }
}
