// Stands in for the Joget platform: a plugin that answers HTTP requests itself.
package org.joget.plugin.base;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PluginWebSupport {

    void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
