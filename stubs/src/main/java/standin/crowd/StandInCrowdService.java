/*
 * Stand-in for Crowd's embedded CrowdService: the aggregated view over all active directories of
 * standin.HostData (a name resolves to the user of the first directory that holds it).
 */
package standin.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;

import standin.HostData;

public class StandInCrowdService implements CrowdService {
    private final HostData data;
    private final StandInDirectoryManager directoryManager;

    public StandInCrowdService(StandInDirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
        this.data = directoryManager.data();
    }

    private HostData.User hostUser(String name) {
        return data.usersInDirectoryOrder().stream()
                .filter(u -> u.name.equalsIgnoreCase(name))
                .filter(u -> data.directory(u.directoryId).map(d -> d.active).orElse(false))
                .findFirst().orElse(null);
    }

    @Override
    public User getUser(String name) {
        HostData.User user = name == null ? null : hostUser(name);
        return user == null ? null : CrowdEntities.user(data, user);
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        return CrowdSearch.search(data, query, null);
    }
}
