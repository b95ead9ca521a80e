/* Stand-in for the Confluence host API: the atlassian-renderer render context. */
package com.atlassian.renderer;

public class RenderContext {
    private String outputType = "display";

    /** "display", "email", ... */
    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
