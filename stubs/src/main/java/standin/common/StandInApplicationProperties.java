/*
 * Stand-in for the host's SAL ApplicationProperties and LoginUriProvider: the product's base URL,
 * name, version and login page.
 */
package standin.common;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.Host;

public class StandInApplicationProperties implements ApplicationProperties {
    private final Host host;

    public StandInApplicationProperties(Host host) {
        this.host = host;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // Ignores urlMode and always returns the absolute URL from the standin.baseUrl system
        // property, unlike SAL, where UrlMode.RELATIVE gives only the context path.
        return System.getProperty("standin.baseUrl", "http://127.0.0.1:2990");
    }

    @Override
    public String getDisplayName() {
        return switch (host.product) {
            case "jira" -> "Jira";
            case "confluence" -> "Confluence";
            case "bitbucket" -> "Bitbucket";
            case "bamboo" -> "Bamboo";
            default -> host.product;
        };
    }

    @Override
    public String getVersion() {
        // The host data may name the product's version ("version" in its "jira"/"confluence" part).
        com.fasterxml.jackson.databind.JsonNode content = host.is("jira") ? host.data.jira
                : host.is("confluence") ? host.data.confluence : null;
        if (content != null && content.hasNonNull("version")) {
            return content.get("version").asText();
        }
        // Fixed version strings, used only when the host data names no version.
        return switch (host.product) {
            case "jira" -> "10.3.0";
            case "confluence" -> "9.2.0";
            case "bitbucket" -> "9.4.0";
            case "bamboo" -> "10.2.0";
            default -> "0";
        };
    }

    @Override
    public String getPlatformId() {
        return switch (host.product) {
            case "confluence" -> "conf";
            default -> host.product;
        };
    }

    /** LoginUriProvider: the product's login page, relative to the base URL. */
    public URI getLoginUri(URI returnUri) {
        String page = switch (host.product) {
            case "jira" -> "/login.jsp";
            case "confluence" -> "/login.action";
            case "bamboo" -> "/userlogin.action";
            default -> "/login";
        };
        return URI.create(returnUri == null ? page
                : page + "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
