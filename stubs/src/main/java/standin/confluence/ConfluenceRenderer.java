/*
 * Stand-in for Confluence's storage-format Renderer: turns user mentions
 * (<ac:link><ri:user ri:username="..."/> or ri:userkey="..."</ac:link>) into links to the user's
 * profile with the display name, and drops all other Confluence-specific (ac:/ri:) markup, keeping
 * its text. Plain XHTML passes through unchanged.
 */
package standin.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HostData;

public class ConfluenceRenderer implements Renderer {
    private static final Pattern USER_LINK = Pattern.compile(
            "<ac:link[^>]*>\\s*<ri:user\\s+ri:(username|userkey)=\"([^\"]*)\"\\s*/>(.*?)</ac:link>", Pattern.DOTALL);
    private static final Pattern CONFLUENCE_TAG = Pattern.compile("</?(ac|ri):[^>]*>");

    private final HostData data;

    public ConfluenceRenderer(HostData data) {
        this.data = data;
    }

    @Override
    public String render(ContentEntityObject content, ConversionContext context) {
        return render(content.getBodyContent().getBody(), context);
    }

    @Override
    public String render(String storageFormat, ConversionContext context) {
        if (storageFormat == null) {
            return "";
        }
        // The profile link's base comes from the standin.baseUrl system property or a fixed local
        // default, not from the site's configured base URL as in Confluence.
        String baseUrl = System.getProperty("standin.baseUrl", "http://127.0.0.1:2990");
        Matcher m = USER_LINK.matcher(storageFormat);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Optional<HostData.User> user = "username".equals(m.group(1)) ? data.user(m.group(2)) : data.userByKey(m.group(2));
            String name = user.map(u -> u.name).orElse(m.group(2));
            String shown = user.map(u -> u.displayName != null ? u.displayName : u.name).orElse(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement("<a class=\"confluence-userlink user-mention\" href=\"" + baseUrl
                    + "/display/~" + escape(name) + "\">" + escape(shown) + "</a>"));
        }
        m.appendTail(out);
        // Every other ac: or ri: element, macros included, is cut down to its text, whereas
        // Confluence renders macros and links to HTML.
        return CONFLUENCE_TAG.matcher(out.toString().replace("<![CDATA[", "").replace("]]>", "")).replaceAll("");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
