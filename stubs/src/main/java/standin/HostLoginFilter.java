/*
 * Stand-in for the host product's login: HTTP Basic and the login form parameters (os_username,
 * os_password) against the host data, the logged-in user kept in the HTTP session. A failed login
 * raises the product's failed-login event. The request that passes on reports the logged-in user
 * through getRemoteUser()/getUserPrincipal(), as the host's own authentication does.
 */
package standin;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostLoginFilter extends HttpFilter {
    static final String SESSION_USER = "standin.user";
    private static final Logger log = LoggerFactory.getLogger(HostLoginFilter.class);

    private final Host host;

    public HostLoginFilter(Host host) {
        this.host = host;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String user = null;
        HttpSession session = request.getSession(false);
        if (session != null) {
            user = (String) session.getAttribute(SESSION_USER);
        }
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            user = login(colon < 0 ? decoded : decoded.substring(0, colon), colon < 0 ? "" : decoded.substring(colon + 1));
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
                return;
            }
        } else if (request.getParameter("os_username") != null && request.getParameter("os_password") != null) {
            user = login(request.getParameter("os_username"), request.getParameter("os_password"));
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
                return;
            }
            startSession(request, user);
        }
        if (user == null) {
            chain.doFilter(request, response);
            return;
        }
        String name = user;
        Host.setCurrentUser(name);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return name;
                }

                @Override
                public Principal getUserPrincipal() {
                    return () -> name;
                }
            }, response);
        } finally {
            Host.setCurrentUser(null);
        }
    }

    /**
     * Keeps the user logged in for the session; like the products' Seraph authenticator, the session
     * also carries the user's Principal under "seraph_defaultauthenticator_user".
     */
    static void startSession(HttpServletRequest request, String user) {
        HttpSession session = request.getSession(true);
        session.setAttribute(SESSION_USER, user);
        session.setAttribute("seraph_defaultauthenticator_user", (Principal) () -> user);
    }

    /** Checks the credentials; the user's name on success, null (and the failed-login event) otherwise. */
    String login(String userName, String password) {
        if (host.data.authenticate(userName, password)) {
            String name = host.data.user(userName).map(u -> u.name).orElse(userName);
            switch (host.product) {
                case "jira" -> standin.jira.JiraServices.onSuccessfulLogin(host, name);
                case "confluence" -> standin.confluence.ConfluenceServices.onSuccessfulLogin(host, name);
                case "bitbucket" -> standin.bitbucket.BitbucketServices.onSuccessfulLogin(host, name);
                default -> { }
            }
            return name;
        }
        log.info("Failed login for '{}'", userName);
        switch (host.product) {
            case "jira" -> standin.jira.JiraServices.onFailedLogin(host, userName);
            case "confluence" -> standin.confluence.ConfluenceServices.onFailedLogin(host, userName);
            case "bitbucket" -> standin.bitbucket.BitbucketServices.onFailedLogin(host, userName);
            default -> { }
        }
        return null;
    }
}
