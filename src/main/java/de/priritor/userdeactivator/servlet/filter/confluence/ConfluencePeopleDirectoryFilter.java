/*
 * Sends a one-time 302 redirect for user-directory searches so that they add
 * showUnlicensedUsers=true and isLicenseOptimizerRedirect=true. doFilter runs a chain of guard
 * checks: missing search parameters, an earlier redirect, a blocked referrer, an inactive "conf"
 * configuration, or an unparseable target URL. Any failing guard passes the request on through
 * chain.doFilter and returns. Only when every guard passes is the chain skipped and a redirect
 * sent. The marker parameter makes the redirected request fail the second guard, so each search is
 * redirected at most once.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.UrlMode;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter will redirect any search in the user directory (/browsepeople.action) with additional parameters.
 * When the License Optimizer for Confluence is active, searches coming from the user directory entry points are
 * redirected once with showUnlicensedUsers=true and isLicenseOptimizerRedirect=true added to the query.
 */
@ConfluenceComponent
@UnrestrictedAccess
public class ConfluencePeopleDirectoryFilter implements Filter {
    private final ConfluenceUdUtil confluenceUdUtil;
    private final ComponentProvider cp;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private static final Logger log = LoggerFactory.getLogger(ConfluencePeopleDirectoryFilter.class);
    private static final List<String> referrersThatRequireRedirect = Arrays.asList("/browsepeople.action", "/dopeopledirectorysearch.action"); // we redirect calls to the original user search entry points only


    /**
     * Only stores collaborators, and the fields are final, so no per-request state is kept and one
     * instance can serve concurrent requests.
     */
    public ConfluencePeopleDirectoryFilter(ComponentProvider cp, ConfluenceUdUtil confluenceUdUtil, LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.confluenceUdUtil = confluenceUdUtil;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // we check if we need to redirect. If the parameter queryString and search and showOnlyPersonal and startIndex is set and showUnlicensedUsers is not set
        String queryParam = req.getParameter("queryString"); // &queryString=&search=true&showOnlyPersonal=false&startIndex=0&showUnlicensedUsers=false
        String searchParam = req.getParameter("search");
        String showOnlyPersonalParam = req.getParameter("showOnlyPersonal");
        String startIndexParam = req.getParameter("startIndex");
        String showUnlicensedUsers = req.getParameter("showUnlicensedUsers");

        // Only absence (null) skips the redirect; empty values count as present, so
        // "?queryString=&search=true&showOnlyPersonal=false&startIndex=0" goes on to the next
        // checks.
        if (queryParam == null || searchParam == null || showOnlyPersonalParam == null || startIndexParam == null) {
            log.debug("NO 302 - At least one parameter missing");
            chain.doFilter(req, res);
            return;
        }

        String isLicenseOptimizerRedirect = req.getParameter("isLicenseOptimizerRedirect");
        // The marker stops the redirect whatever its value, even empty, while showUnlicensedUsers
        // stops it only when it is exactly "true". For example, "false" or "TRUE" still redirect.
        // Without this check, every redirected request would match the first guard again and
        // redirect endlessly.
        if (isLicenseOptimizerRedirect != null || "true".equals(showUnlicensedUsers)) {
            log.debug("NO 302 - we redirected already or the showUnlicensedUsers parameter was present and true");
            chain.doFilter(req, res);
            return;
        }

        // Assumes an HTTP request; any other ServletRequest would throw ClassCastException here.
        HttpServletRequest httpServletRequest = (HttpServletRequest) req;
        if (confluenceUdUtil.isBlockedReferrer(httpServletRequest, referrersThatRequireRedirect)) {
            if (log.isDebugEnabled()) {
                log.debug("NO 302 - Referrer {} not allowed", httpServletRequest.getHeader("referer"));
            }
            chain.doFilter(req, res); // Call the next filter in the chain
            return;
        }


        // if the configuration is not active, we do not redirect
        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") || !licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            log.debug("NO 302 - Licence Optimizer for Confluence not activated");
            chain.doFilter(req, res);
            return;
        }



        // Strips the context path so it is not doubled, since the canonical base URL already
        // contains it. For example, URI "/wiki/browsepeople.action" with context "/wiki" gives
        // "/browsepeople.action".
        String searchEndpointPath = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length());
        HttpServletResponse httpServletResponse = (HttpServletResponse) res;
        String baseUrlIncludingContextPath = cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        // HttpUrl.parse returns null for text that is not a well-formed http or https URL, which
        // the next check turns into a normal pass-through.
        HttpUrl url = HttpUrl.parse(baseUrlIncludingContextPath + searchEndpointPath);

        if (url == null) {
            log.debug("NO 302 - Could not create HttpUrl for redirect");
            chain.doFilter(req, res);
            return;
        }

        // addQueryParameter percent-encodes each value. Only these six parameters appear in the
        // target, because the incoming query string is not copied.
        HttpUrl.Builder urlBuilder = url.newBuilder()
                .addQueryParameter("queryString", queryParam)
                .addQueryParameter("search", searchParam)
                .addQueryParameter("showOnlyPersonal", showOnlyPersonalParam)
                .addQueryParameter("startIndex", startIndexParam)
                .addQueryParameter("showUnlicensedUsers", "true")
                .addQueryParameter("isLicenseOptimizerRedirect", "true");

        // Build the new URL
        String redirectPath = urlBuilder.build().toString().replace(baseUrlIncludingContextPath, "");
        httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + redirectPath);
    }

    /**
     * No setup is needed because all dependencies arrive through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
