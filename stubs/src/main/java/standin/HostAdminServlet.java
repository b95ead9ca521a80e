/*
 * Stand-in for the host's administration screens: the one plain way to cause each host event the
 * plugin listens to, for a logged-in system administrator (under /host/):
 *   POST /host/membership?user=..&group=..&action=add|remove   a group membership changed through Crowd
 *   POST /host/issue?project=..&summary=..                     a Jira issue created by the caller
 *   POST /host/page?space=..&title=..  (body: storage format)   a Confluence page created by the caller
 *   GET  /host/data                                              the host data as JSON, to read a run
 */
package standin;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.stream.Collectors;

public class HostAdminServlet extends HttpServlet {
    private final Host host;

    public HostAdminServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String caller = request.getRemoteUser();
        if (caller == null || !host.data.isSysadmin(caller)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "System administrators only");
            return;
        }
        String action = request.getPathInfo() == null ? "" : request.getPathInfo();
        try {
            Object result = switch (request.getMethod() + " " + action) {
                case "GET /data" -> host.data;
                case "POST /membership" -> changeMembership(request);
                case "POST /issue" -> standin.jira.JiraServices.createIssue(host, request.getParameter("project"),
                        request.getParameter("summary"), caller).getKey();
                case "POST /page" -> standin.confluence.ConfluenceServices.createPage(host, request.getParameter("space"),
                        request.getParameter("title"), request.getReader().lines().collect(Collectors.joining("\n")),
                        caller).getId();
                default -> null;
            };
            if (result == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such host action");
                return;
            }
            response.setContentType("application/json");
            new ObjectMapper().writeValue(response.getOutputStream(), result);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
        }
    }

    private String changeMembership(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("user");
        String group = request.getParameter("group");
        HostData.User user = host.data.user(userName).orElseThrow(() -> new IllegalArgumentException("No user " + userName));
        DirectoryManager directoryManager = host.service(DirectoryManager.class);
        if ("remove".equals(request.getParameter("action"))) {
            directoryManager.removeUserFromGroup(user.directoryId, user.name, group);
        } else {
            directoryManager.addUserToGroup(user.directoryId, user.name, group);
        }
        return String.join(",", host.data.groupsOf(user.name));
    }
}
