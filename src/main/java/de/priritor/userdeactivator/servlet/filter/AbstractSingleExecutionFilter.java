/*
 * Runs a subclass's process hook at most once per request and then continues the filter chain. The
 * first pass marks the request with an attribute named after the concrete class, so any later pass
 * of the same filter class over the same request goes straight down the chain. The request is
 * handed to process inside an AtomicReference, so a subclass can swap in a wrapped request, and
 * the wrapped request is what the chain then receives. Exceptions from process are logged with
 * their top stack frame and do not stop the chain, while requests that are not HTTP skip process
 * entirely.
 */
package de.priritor.userdeactivator.servlet.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSingleExecutionFilter implements Filter {
    /**
     * Holds the fully qualified name of the concrete subclass, so each filter class has its own
     * marker and two instances of the same class share one.
     */
    private final String attributeNameAlreadyFiltered;
    private final Logger log;
    private final String filterName;

    protected AbstractSingleExecutionFilter() {
        final Class<?> c = this.getClass();
        this.attributeNameAlreadyFiltered = c.getName();
        this.log = LoggerFactory.getLogger(c);
        this.filterName = c.getSimpleName();
    }

    @Override
    public final void doFilter(
            ServletRequest req,
            final ServletResponse res,
            final FilterChain filterChain)
            throws IOException, ServletException {

        // Only the presence of the attribute matters; its value is the timestamp written below.
        if (req.getAttribute(this.attributeNameAlreadyFiltered) != null) {
            filterChain.doFilter(req, res);
            return;
        }

        this.log.debug("Processing request of {} filter", this.filterName);

        // The marker is set before process runs, so if this filter is reached again for the same
        // request during or after processing, that pass skips process.
        req.setAttribute(this.attributeNameAlreadyFiltered, System.currentTimeMillis());

        // Defaults to true, so a request that is not HTTP, or a process call that throws, still
        // continues the chain.
        boolean proceedWithFilterChain = true;

        try {
            if ((req instanceof HttpServletRequest) && (res instanceof HttpServletResponse)) {
                final AtomicReference<HttpServletRequest> reqRef = new AtomicReference<>((HttpServletRequest) req);
                // If process throws, the read-back below is skipped and the chain gets the
                // original request, even if process had already set a wrapper.
                proceedWithFilterChain = this.process(reqRef, (HttpServletResponse) res);
                // Propagate potential request changes
                req = reqRef.get();
            }
        } catch (final Exception e) {
            // Only the first frame of the exception is logged, not its message or cause.
            final StackTraceElement[] stackTraceElements = e.getStackTrace();
            if (stackTraceElements.length > 0) {
                final StackTraceElement firstElement = stackTraceElements[0];
                this.log.error("Exception in class: {}, line: {}, method: {}, filename: {} ",
                        firstElement.getClassName(), firstElement.getLineNumber(), firstElement.getMethodName(), firstElement.getFileName());
            } else {
                this.log.error("No stack trace available for error in {}", this.filterName);
            }
        }

        // When process returns false, the chain stops here and the response is left as process
        // wrote it.
        if (proceedWithFilterChain) {
            filterChain.doFilter(req, res);
        }
    }

    /**
     * Precondition: req and res are of type HttpServletRequest and
     * HttpServletResponse
     *
     * @param req as AtomicReference to modify existing one with a new wrapped
     *            one
     * @param res
     * @return true if filter chain shall be proceeded
     * @throws IOException in case of a processing error
     */
    protected abstract boolean process(
            final AtomicReference<HttpServletRequest> req,
            HttpServletResponse
                    res)
            throws IOException;

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    protected String getFilterName() {
        return this.filterName;
    }

    public Logger getLogger() {
        return log;
    }

    @Override
    public void destroy() {
    }
}
