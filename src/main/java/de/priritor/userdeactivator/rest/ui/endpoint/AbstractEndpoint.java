/*
 * Base class for the UI REST endpoints. It keeps the ComponentProvider for subclasses and resolves
 * the sysadmin privilege once in the constructor; checkSysadminPrivilege then tests each request
 * against that privilege.
 */
package de.priritor.userdeactivator.rest.ui.endpoint;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

public abstract class AbstractEndpoint {

    /**
     * An empty 200 response with the no-cache header, built once for each endpoint instance.
     */
    protected final Response RESPONSE_OK = Response.ok().cacheControl(HttpUtils.CACHE_CONTROL_NO_CACHE).build();

    protected final ComponentProvider cp;
    private final PrivilegeChecker.Privilege isSysadminPrivilege;

    protected AbstractEndpoint(ComponentProvider cp) {
        this.cp = cp;
        this.isSysadminPrivilege = cp.mp.privilegeChecker.getPrivilegeFactory().isSysadmin();
    }

    /**
     * @param request Context HttpServletRequest object.
     * @throws InsufficientUserPrivilegeException If the user does not have sysadmin privileges.
     */
    protected void checkSysadminPrivilege(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Throws rather than returning a flag, so code after this call runs only for sysadmins.
        cp.mp.privilegeChecker.checkPrivileges(request, isSysadminPrivilege);
    }
}
