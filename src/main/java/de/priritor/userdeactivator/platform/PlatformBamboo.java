/*
 * Bamboo version of PlatformSpecifics. It never reports read-only mode, names BAMBOO as the host
 * product and resolves no remember-me user.
 */
package de.priritor.userdeactivator.platform;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.user.UserKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@BambooComponent
public class PlatformBamboo implements PlatformSpecifics {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BAMBOO;
    }

    @Override
    public UserKey getUserKeyFromRememberMeCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        //Not implemented yet
        return null;
    }
}
