/*
 * Base class for servlets that send both GET and POST to a single processRequest and render error
 * pages through a template renderer. Subclasses implement processRequest. A ServletException or
 * IOException it throws is logged and swallowed, so doGet and doPost return normally. Runtime
 * exceptions are not caught and propagate to the container.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicServlet extends HttpServlet
{
    protected final TemplateRenderer renderer;

    private static final Logger logger = LoggerFactory.getLogger(BasicServlet.class);

    protected BasicServlet(TemplateRenderer renderer)
    {
        this.renderer = renderer;
    }

    public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    /**
     * Shorthand with no throwable, so the template context holds only the message.
     */
    protected void sendGeneralError(HttpServletResponse response, int statusCode, String message) throws IOException
    {
        sendGeneralError(response, statusCode, message, null);
    }

    /**
     * Content type and status are set before getWriter is used. The stacktrace key is put into the
     * context only when a throwable is given, so on the two-argument path it is absent.
     */
    protected void sendGeneralError(HttpServletResponse response, int statusCode, String message, Throwable throwable) throws IOException
    {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(statusCode);
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("message", message);
        if (throwable != null)
        {
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
        }

        renderer.render("web/generalError/generalError.vm", ctx, response.getWriter());
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    {
        try
        {
            // The same body as doPost: a checked exception here only produces a log entry, and
            // whatever processRequest already wrote stays in the response.
            processRequest(req, resp);
        }
        catch (final ServletException e)
        {
            logger.error("doGet ServletException", e);
        }
        catch (final IOException e)
        {
            logger.error("doGet IOException", e);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    {
        try
        {
            processRequest(req, resp);
        }
        catch (final ServletException e)
        {
            logger.error("doPost ServletException", e);
        }
        catch (final IOException e)
        {
            logger.error("doPost IOException", e);
        }

    }

}
