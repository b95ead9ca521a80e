/* Stand-in for the host's template renderer API (Velocity templates). */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template at this class-path location into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException;

    /** Renders the given template text. */
    String renderFragment(String fragment, Map<String, Object> context) throws RenderingException;
}
