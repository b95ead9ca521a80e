/*
 * For every request from a logged-in user on Jira, Confluence or Bitbucket, records the current
 * time as that user's last activity in a shared cache. Anonymous requests leave the cache
 * untouched, and every request returns true.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.atomic.AtomicReference;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@UnrestrictedAccess
public class UserDeactivatorFilter extends AbstractSingleExecutionFilter {
    private final UserManager userManager;
    private final ComponentProvider cp;

    @Inject
    public UserDeactivatorFilter(@ComponentImport final UserManager userManager, final ComponentProvider cp) {
        this.userManager = userManager;
        this.cp = cp;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) {
        // The key is resolved from each request, so the cache is keyed by user key rather than by
        // username.
        final UserKey userKey = userManager.getRemoteUserKey(reqRef.get());
        if (userKey != null) {
            // Wall-clock milliseconds since the epoch, as System.currentTimeMillis returns.
            cp.ip.lastActivityCache.updateLastActivity(userKey, System.currentTimeMillis());
        }
        return true;
    }
}
