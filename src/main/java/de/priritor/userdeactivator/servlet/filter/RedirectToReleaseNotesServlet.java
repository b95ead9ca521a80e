/*
 * Redirects to the release notes for the running plugin version and host product, with caching
 * disabled so browsers do not reuse an earlier redirect.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.commons.license.PluginProperties;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class RedirectToReleaseNotesServlet extends BasicServlet
{
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private final ComponentProvider componentProvider;

    public RedirectToReleaseNotesServlet(final TemplateRenderer renderer, final ComponentProvider componentProvider)
    {
        super(renderer);
        this.componentProvider = componentProvider;
    }

    @Override
    public void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        // Jira is the default for any host product other than Confluence and Bitbucket.
        String hostProduct = "jira";
        if (componentProvider.ip.platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE))
        {
            hostProduct = "confluence";
        }
        if (componentProvider.ip.platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET))
        {
            hostProduct = "bitbucket";
        }
        String appVersion = PluginProperties.get("pluginVersion");
        // cut off any suffix after the first '-' of the version
        if (appVersion.contains("-"))
        {
            // Example: 3.2.0-SNAPSHOT becomes 3.2.0; a version without '-' is used as it is.
            appVersion = appVersion.substring(0, appVersion.indexOf('-'));
        }

        // Set before sendRedirect, which commits the response.
        resp.setHeader("cache-control", CC_NO_CACHE_VALUE);
        resp.sendRedirect("https://vendor.example/go/ud/" + appVersion + "/" + hostProduct + "/releasenotes");
    }



}
