/*
 * Maps a request that lacks a web sudo session to a 401 response, with a JSON body naming the
 * exception type and message and with caching disabled.
 */
package de.priritor.reconfigure;

import jakarta.inject.Named;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a request that needs web sudo without having it with 401.
 */
@Named
@Provider
public class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {

    @Override
    public Response toResponse(WebSudoRequiredException exception) {
        // Always 401, unlike the privilege mapper, which picks 401 or 403 by whether a user is
        // logged in.
        return Response.status(Response.Status.UNAUTHORIZED)
                .type(MediaType.APPLICATION_JSON)
                .entity(new ExceptionEntity(exception).asJson())
                .cacheControl(Utils.CC_NO_CACHE)
                .build();
    }
}
