package de.priritor.userdeactivator.servlet.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Plain delegating wrapper put around a {@link RestReadingServletRequest} before the request is
 * handed on; every call goes to the wrapped request, so the buffered body stays readable.
 */
public class CompatibilityRequestWrapper extends HttpServletRequestWrapper {
    /**
     * This wrapper adds no behaviour; the body and parameters come unchanged from the wrapped
     * request.
     */
    public CompatibilityRequestWrapper(final HttpServletRequest request) {
        super(request);
    }
}
