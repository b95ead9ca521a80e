/*
 * Stand-in for Crowd's search engine: evaluates the restriction tree of a Crowd query (property,
 * boolean and null restrictions) over the users and groups of standin.HostData, sorts by name and
 * pages the result.
 */
package standin.crowd;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import standin.HostData;

final class CrowdSearch {
    private CrowdSearch() {
    }

    /**
     * Runs a user or group query over the given directory, or over all directories (the first
     * directory that holds a name wins, as in Crowd's aggregated view) when directoryId is null.
     */
    static <T> List<T> search(HostData data, Query<T> query, Long directoryId) {
        List<Object> matches = new ArrayList<>();
        if (query instanceof GroupQuery<T> groupQuery) {
            if (groupQuery.getGroupType() == null || groupQuery.getGroupType() == GroupType.GROUP) {
                for (HostData.Group group : groups(data, directoryId)) {
                    CrowdEntities.CrowdGroup snapshot = directoryId == null ? CrowdEntities.group(data, group)
                            : CrowdEntities.group(data, group, directoryId);
                    if (matches(query.getSearchRestriction(), property -> groupValues(snapshot, property))) {
                        matches.add(snapshot);
                    }
                }
            }
        } else if (query instanceof UserQuery<T>) {
            for (HostData.User user : users(data, directoryId)) {
                CrowdEntities.CrowdUser snapshot = CrowdEntities.user(data, user);
                if (matches(query.getSearchRestriction(), property -> userValues(snapshot, property))) {
                    matches.add(snapshot);
                }
            }
        } else {
            // This stub answers only user and group entity queries and throws on any other query
            // type, such as a membership query, which Crowd's CrowdService.search also answers.
            throw new UnsupportedOperationException("The stand-in searches users and groups only, not " + query);
        }
        matches.sort(Comparator.comparing(CrowdSearch::name, String.CASE_INSENSITIVE_ORDER));
        List<T> result = new ArrayList<>();
        int start = Math.max(0, query.getStartIndex());
        int max = query.getMaxResults() < 0 ? Integer.MAX_VALUE : query.getMaxResults();
        for (int i = start; i < matches.size() && result.size() < max; i++) {
            result.add(as(query.getReturnType(), matches.get(i)));
        }
        return result;
    }

    private static String name(Object entity) {
        return entity instanceof CrowdEntities.CrowdUser u ? u.getName() : ((CrowdEntities.CrowdGroup) entity).getName();
    }

    private static <T> T as(Class<T> returnType, Object entity) {
        if (returnType == String.class) {
            return returnType.cast(name(entity));
        }
        if (returnType.isInstance(entity)) {
            return returnType.cast(entity);
        }
        throw new UnsupportedOperationException("The stand-in cannot return search results as " + returnType.getName());
    }

    /**
     * HostData keeps memberships by group name across directories: a group belongs to its own
     * directory and, as Crowd would hold a same-named group there, to each directory of its members.
     */
    static boolean inDirectory(HostData data, HostData.Group group, long directoryId) {
        synchronized (data) {
            return group.directoryId == directoryId || data.members(group.name).stream()
                    .anyMatch(m -> data.user(directoryId, m).isPresent());
        }
    }

    private static List<HostData.Group> groups(HostData data, Long directoryId) {
        synchronized (data) {
            List<HostData.Group> result = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (HostData.Directory d : data.directories) {
                if (directoryId != null ? d.id != directoryId : !d.active) {
                    continue;
                }
                for (HostData.Group g : data.groups) {
                    if (inDirectory(data, g, d.id) && seen.add(g.name.toLowerCase(Locale.ROOT))) {
                        result.add(g);
                    }
                }
            }
            return result;
        }
    }

    private static List<HostData.User> users(HostData data, Long directoryId) {
        synchronized (data) {
            List<HostData.User> result = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (HostData.Directory d : data.directories) {
                if (directoryId != null ? d.id != directoryId : !d.active) {
                    continue;
                }
                for (HostData.User u : data.users) {
                    if (u.directoryId == d.id && seen.add(u.name.toLowerCase(Locale.ROOT))) {
                        result.add(u);
                    }
                }
            }
            return result;
        }
    }

    private static List<Object> groupValues(CrowdEntities.CrowdGroup group, String property) {
        return switch (property) {
            case "name" -> List.of(group.getName());
            case "active" -> List.of(group.isActive());
            case "description" -> group.getDescription() == null ? List.of() : List.of(group.getDescription());
            default -> group.getValues(property) == null ? List.of() : List.copyOf(group.getValues(property));
        };
    }

    private static List<Object> userValues(CrowdEntities.CrowdUser user, String property) {
        return switch (property) {
            case "name" -> List.of(user.getName());
            case "active" -> List.of(user.isActive());
            case "email" -> user.getEmailAddress() == null ? List.of() : List.of(user.getEmailAddress());
            case "displayName" -> user.getDisplayName() == null ? List.of() : List.of(user.getDisplayName());
            default -> user.getValues(property) == null ? List.of() : List.copyOf(user.getValues(property));
        };
    }

    /** Evaluates the restriction tree; text compares case-insensitively, as Crowd does. */
    static boolean matches(SearchRestriction restriction, Function<String, List<Object>> values) {
        if (restriction == null || restriction instanceof NullRestrictionImpl) {
            return true;
        }
        if (restriction instanceof BooleanRestriction b) {
            return b.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? b.getRestrictions().stream().allMatch(r -> matches(r, values))
                    : b.getRestrictions().stream().anyMatch(r -> matches(r, values));
        }
        if (restriction instanceof PropertyRestriction<?> p) {
            Object wanted = p.getValue();
            for (Object actual : values.apply(p.getProperty().getPropertyName())) {
                if (matchesValue(p, actual, wanted)) {
                    return true;
                }
            }
            return false;
        }
        throw new UnsupportedOperationException("The stand-in cannot evaluate the restriction " + restriction);
    }

    private static boolean matchesValue(PropertyRestriction<?> p, Object actual, Object wanted) {
        if (actual instanceof String a && wanted instanceof String w) {
            String al = a.toLowerCase(Locale.ROOT);
            String wl = w.toLowerCase(Locale.ROOT);
            return switch (p.getMatchMode()) {
                case EXACTLY_MATCHES -> al.equals(wl);
                case STARTS_WITH -> al.startsWith(wl);
            };
        }
        if (p.getMatchMode() == com.atlassian.crowd.search.query.entity.restriction.MatchMode.EXACTLY_MATCHES) {
            return Objects.equals(actual, wanted) || (wanted != null && Objects.equals(String.valueOf(actual), String.valueOf(wanted)));
        }
        throw new UnsupportedOperationException("The stand-in cannot match " + p + " against " + actual);
    }
}
