/*
 * Stand-in for the host product's own pages and REST: a request that gets past the plugin's filters
 * gets a plain answer naming the page and the user. The REST login endpoints (session and login form)
 * log the user in with a JSON body {"username","password"}.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class HostPageServlet extends HttpServlet {
    private final HostLoginFilter login;

    public HostPageServlet(HostLoginFilter login) {
        this.login = login;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if ("POST".equals(request.getMethod())
                && (path.matches("/rest/auth/(1|latest)/session") || path.endsWith("/rest/tsv/1.0/authenticate"))) {
            JsonNode body = new ObjectMapper().readTree(request.getReader());
            String user = login.login(body.path("username").asText(null), body.path("password").asText(""));
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
                return;
            }
            HostLoginFilter.startSession(request, user);
            // Jira's session resource answers a login with the session cookie and login info; this
            // stub answers with only the user's name.
            response.setContentType("application/json");
            response.getWriter().write("{\"name\":\"" + user + "\"}");
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println("Host page " + request.getMethod() + " " + path
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString())
                + " user=" + request.getRemoteUser());
    }
}
