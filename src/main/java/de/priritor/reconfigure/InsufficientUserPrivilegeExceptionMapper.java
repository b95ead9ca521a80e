package de.priritor.reconfigure;

import jakarta.inject.Named;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a failed privilege check: 401 if no user is logged in, 403 if the user lacks the
 * privilege.
 */
@Named
@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

    @Override
    public Response toResponse(InsufficientUserPrivilegeException exception) {
        // 401 tells the client to authenticate. A logged-in user who lacks the privilege gets 403,
        // because logging in again would not help.
        Response.Status status = exception.isAnonymous() ? Response.Status.UNAUTHORIZED : Response.Status.FORBIDDEN;
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(new ExceptionEntity(exception).asJson())
                .cacheControl(Utils.CC_NO_CACHE)
                .build();
    }
}
