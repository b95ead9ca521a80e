/*
 * Stand-in for the host's TemplateRenderer: renders Velocity templates from the classpath and
 * Velocity template text.
 */
package standin.common;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class StandInTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public StandInTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    private static VelocityContext contextOf(Map<String, Object> context) {
        return new VelocityContext(context == null ? new HashMap<>() : new HashMap<>(context));
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8")
                    .merge(contextOf(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Cannot render template " + templateName + ": " + e.getMessage(), e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        try {
            engine.evaluate(contextOf(context), out, "fragment", fragment == null ? "" : fragment);
        } catch (RuntimeException e) {
            throw new RenderingException("Cannot render template fragment: " + e.getMessage(), e);
        }
        return out.toString();
    }
}
