/*
 * Stand-in for Jira's own content: projects with their components, issues, browse permissions,
 * the product licence, and the stored property sets and user properties. Loaded from the raw
 * node HostData.jira of the host data file; users, groups and application access stay in HostData.
 *
 * Shape of HostData.jira (every part optional):
 * {
 *   "license":  {"dataCenter": true, "expired": false, "description": "Jira Data Center"},
 *                  Jira's own product licence; it covers the Jira applications (the applications of
 *                  HostData whose key starts with "jira-") with their seats as user limit.
 *                  Without it: one unexpired Data Center licence; "dataCenter": false makes it Server.
 *   "clustered": false,                  one node "node1" either way
 *   "projects": [
 *     {"id": 10000, "key": "SD", "name": "Service Desk", "type": "service_desk",  (or "software", "business")
 *      "lead": "<user key>", "assigneeType": 2,          (2 = project lead, 3 = unassigned; default 3)
 *      "browseGroups": ["jira-servicedesk-users"],       groups allowed to browse; sysadmins always may.
 *                                                        Without the list: every active user with access
 *                                                        to a Jira application.
 *      "components": [{"id": 10100, "name": "Hardware", "lead": "<user key>"}]}
 *   ],
 *   "issues": [
 *     {"id": 10001, "key": "SD-1", "project": "SD", "summary": "...", "status": "Open",
 *      "assignee": "<user key>", "reporter": "<user key>", "creator": "<user key>", "components": [10100]}
 *   ],
 *   "organizations": [{"id": 1, "name": "Acme", "members": ["<user key>"]}],   JSM customer organizations
 *   "propertySets":     {"<entity name>": {"<key>": "<string value>"}},   JiraPropertySetFactory
 *   "userProperties":   {"<user key>": {"jira.meta.phone": "123"}},         UserPropertyManager
 *   "entityProperties": {"<user key>": {"<property key>": <any JSON>}}      UserPropertyService
 * }
 */
package standin.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.Host;
import standin.HostData;

public class JiraData {

    public final Host host;
    public final boolean dataCenter;
    public final boolean licenseExpired;
    public final String licenseDescription;
    public final boolean clustered;
    public final List<JiraProject> projects = new CopyOnWriteArrayList<>();
    public final List<JiraIssue> issues = new CopyOnWriteArrayList<>();
    public final List<Organization> organizations = new CopyOnWriteArrayList<>();
    /** entity name -> key -> value (JiraPropertySetFactory) */
    public final Map<String, Map<String, String>> propertySets = new LinkedHashMap<>();
    /** user key -> key -> value (UserPropertyManager) */
    public final Map<String, Map<String, String>> userProperties = new LinkedHashMap<>();
    /** user key -> property key -> JSON text (UserPropertyService) */
    public final Map<String, Map<String, String>> entityProperties = new LinkedHashMap<>();

    public JiraData(Host host) {
        this.host = host;
        JsonNode root = host.data.jira == null ? NullNode.getInstance() : host.data.jira;
        JsonNode license = root.path("license");
        dataCenter = license.path("dataCenter").asBoolean(true);
        licenseExpired = license.path("expired").asBoolean(false);
        licenseDescription = license.path("description").asText(dataCenter ? "Jira Data Center" : "Jira Server");
        clustered = root.path("clustered").asBoolean(false);
        for (JsonNode p : root.path("projects")) {
            JiraProject project = new JiraProject(p.path("id").asLong(), p.path("key").asText(), p.path("name").asText(p.path("key").asText()),
                    p.path("type").asText("business"), text(p, "lead"), p.path("assigneeType").asLong(3L));
            if (p.has("browseGroups")) {
                project.browseGroups = new ArrayList<>();
                p.path("browseGroups").forEach(g -> project.browseGroups.add(g.asText()));
            }
            for (JsonNode c : p.path("components")) {
                project.components.add(new JiraProjectComponent(c.path("id").asLong(), c.path("name").asText(), project.id, text(c, "lead")));
            }
            projects.add(project);
        }
        for (JsonNode i : root.path("issues")) {
            JiraProject project = projectByKey(i.path("project").asText());
            if (project == null) {
                throw new IllegalArgumentException("jira.issues: unknown project " + i.path("project").asText());
            }
            JiraIssue issue = new JiraIssue(this, i.path("id").asLong(), i.path("key").asText(), project.id, i.path("summary").asText(""),
                    i.path("status").asText("Open"), text(i, "reporter"), text(i, "creator") != null ? text(i, "creator") : text(i, "reporter"));
            issue.assigneeKey = text(i, "assignee");
            i.path("components").forEach(c -> issue.componentIds.add(c.asLong()));
            issues.add(issue);
        }
        for (JsonNode o : root.path("organizations")) {
            Organization organization = new Organization(o.path("id").asInt(), o.path("name").asText());
            o.path("members").forEach(m -> organization.memberKeys.add(m.asText()));
            organizations.add(organization);
        }
        root.path("propertySets").fields().forEachRemaining(e -> propertySets.put(e.getKey(), strings(e.getValue())));
        root.path("userProperties").fields().forEachRemaining(e -> userProperties.put(e.getKey(), strings(e.getValue())));
        root.path("entityProperties").fields().forEachRemaining(e -> {
            Map<String, String> values = new LinkedHashMap<>();
            e.getValue().fields().forEachRemaining(v -> values.put(v.getKey(), v.getValue().toString()));
            entityProperties.put(e.getKey(), values);
        });
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Map<String, String> strings(JsonNode node) {
        Map<String, String> values = new LinkedHashMap<>();
        node.fields().forEachRemaining(e -> values.put(e.getKey(), e.getValue().asText()));
        return values;
    }

    public JiraProject project(Long id) {
        return id == null ? null : projects.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    public JiraProject projectByKey(String key) {
        return key == null ? null : projects.stream().filter(p -> p.key.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public JiraIssue issue(Long id) {
        return id == null ? null : issues.stream().filter(i -> i.id == id).findFirst().orElse(null);
    }

    public JiraIssue issueByKey(String key) {
        return key == null ? null : issues.stream().filter(i -> i.key.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /**
     * BROWSE_PROJECTS: an active user who is a system administrator, or is in one of the project's
     * browse groups, or (for a project without browse groups) has access to a Jira application.
     */
    public boolean canBrowse(Project project, ApplicationUser user) {
        JiraProject p = project == null ? null : project(project.getId());
        HostData.User u = user == null ? null : host.data.userByKey(user.getKey()).filter(x -> x.active).orElse(null);
        if (p == null || u == null) {
            return false;
        }
        // A system administrator may always browse in this stub. In Jira, BROWSE_PROJECTS comes
        // only from the project's permission scheme, so an administrator can lack it there.
        if (host.data.isSysadmin(u.name)) {
            return true;
        }
        if (p.browseGroups != null) {
            return host.data.isMemberOfAny(u.name, p.browseGroups);
        }
        return !jiraApplicationsOf(u.name).isEmpty();
    }

    /** Jira's application roles are the applications of HostData whose key starts with "jira-". */
    public static boolean isJiraApplication(String applicationKey) {
        return applicationKey != null && applicationKey.startsWith("jira-");
    }

    public List<HostData.Application> jiraApplications() {
        return List.copyOf(host.data.applications).stream().filter(a -> isJiraApplication(a.key)).toList();
    }

    /** The Jira applications the user has access to (active, in an access group). */
    public List<HostData.Application> jiraApplicationsOf(String userName) {
        return host.data.applicationsOf(userName).stream().filter(a -> isJiraApplication(a.key)).toList();
    }

    /**
     * Assignable: may browse the project and has access to the project's application
     * (service_desk: jira-servicedesk, software: jira-software, business: any Jira application).
     */
    public boolean isAssignable(Project project, ApplicationUser user) {
        if (!canBrowse(project, user)) {
            return false;
        }
        String application = switch (project.getProjectTypeKey().getKey()) {
            case "service_desk" -> "jira-servicedesk";
            case "software" -> "jira-software";
            default -> null;
        };
        List<HostData.Application> access = jiraApplicationsOf(user.getName());
        return application == null ? !access.isEmpty() : access.stream().anyMatch(a -> a.key.equals(application));
    }

    /** The Jira user with this key, or null. */
    public ApplicationUser userByKey(String key) {
        return host.data.userByKey(key).map(JiraUser::new).orElse(null);
    }

    public static class JiraProject implements Project {
        final long id;
        final String key;
        final String name;
        final String type;
        final String leadUserKey;
        final long assigneeType;
        /** null: every active user with Jira application access may browse. */
        List<String> browseGroups;
        final List<JiraProjectComponent> components = new ArrayList<>();

        JiraProject(long id, String key, String name, String type, String leadUserKey, long assigneeType) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.type = type;
            this.leadUserKey = leadUserKey;
            this.assigneeType = assigneeType;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public ProjectTypeKey getProjectTypeKey() {
            return new ProjectTypeKey(type);
        }

        @Override
        public Long getAssigneeType() {
            return assigneeType;
        }

        @Override
        public String getLeadUserKey() {
            return leadUserKey;
        }

        @Override
        public Collection<ProjectComponent> getComponents() {
            return List.copyOf(components);
        }

        @Override
        public String toString() {
            return key + " (" + name + ")";
        }
    }

    public static class JiraProjectComponent implements ProjectComponent {
        final long id;
        final String name;
        final long projectId;
        final String leadUserKey;

        JiraProjectComponent(long id, String name, long projectId, String leadUserKey) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
            this.leadUserKey = leadUserKey;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public String getLead() {
            return leadUserKey;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class JiraIssue implements MutableIssue {
        private final JiraData data;
        final long id;
        final String key;
        final long projectId;
        final String summary;
        final String status;
        final String reporterKey;
        final String creatorKey;
        volatile String assigneeKey;
        final List<Long> componentIds = new ArrayList<>();

        JiraIssue(JiraData data, long id, String key, long projectId, String summary, String status, String reporterKey, String creatorKey) {
            this.data = data;
            this.id = id;
            this.key = key;
            this.projectId = projectId;
            this.summary = summary;
            this.status = status;
            this.reporterKey = reporterKey;
            this.creatorKey = creatorKey;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public Project getProjectObject() {
            return data.project(projectId);
        }

        @Override
        public ApplicationUser getAssignee() {
            return data.userByKey(assigneeKey);
        }

        @Override
        public ApplicationUser getCreator() {
            return data.userByKey(creatorKey);
        }

        @Override
        public Collection<ProjectComponent> getComponents() {
            JiraProject project = data.project(projectId);
            return project == null ? List.of() : project.components.stream()
                    .filter(c -> componentIds.contains(c.id)).collect(Collectors.toList());
        }

        @Override
        public String toString() {
            return key + " " + summary;
        }
    }

    /** A Jira Service Management customer organization. */
    public static class Organization implements CustomerOrganization {
        final int id;
        final String name;
        final Set<String> memberKeys = ConcurrentHashMap.newKeySet();

        Organization(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
