/*
 * Bitbucket version of PlatformSpecifics. It never reports read-only mode, names BITBUCKET as the
 * host product and resolves no remember-me user.
 */
package de.priritor.userdeactivator.platform;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.user.UserKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@BitbucketComponent
public class PlatformBitbucket implements PlatformSpecifics {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BITBUCKET;
    }

    @Override
    public UserKey getUserKeyFromRememberMeCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        //Not implemented yet
        return null;
    }
}
