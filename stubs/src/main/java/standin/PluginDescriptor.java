/*
 * Stand-in for the host's plugin loader: what the host reads from the plugin's
 * atlassian-plugin.xml (plugin key, REST module, servlet filters, servlets, ActiveObjects
 * entities, i18n resource).
 */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public record PluginDescriptor(String pluginKey, String name, String version, String restPath, String restVersion,
                               List<String> aoEntities, String i18nResource, List<WebModule> filters,
                               List<WebModule> servlets) {

    /** A servlet-filter or servlet module. */
    public record WebModule(String key, String className, List<String> urlPatterns, String location, int weight,
                            List<String> dispatchers) {
    }

    public static PluginDescriptor read(String resource) throws Exception {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No plugin descriptor " + resource + " on the classpath");
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            Element info = first(root, "plugin-info");
            // Only the first rest element is read, whereas the plugin system serves every rest
            // module the descriptor declares.
            Element rest = first(root, "rest");
            List<String> entities = new ArrayList<>();
            Element ao = first(root, "ao");
            if (ao != null) {
                NodeList list = ao.getElementsByTagName("entity");
                for (int i = 0; i < list.getLength(); i++) {
                    entities.add(list.item(i).getTextContent().trim());
                }
            }
            String i18n = null;
            NodeList resources = root.getElementsByTagName("resource");
            // Only the last i18n resource survives this loop, whereas the plugin system loads
            // every resource of type i18n the descriptor declares.
            for (int i = 0; i < resources.getLength(); i++) {
                Element r = (Element) resources.item(i);
                if ("i18n".equals(r.getAttribute("type"))) {
                    i18n = r.getAttribute("location");
                }
            }
            return new PluginDescriptor(root.getAttribute("key"), root.getAttribute("name"),
                    info == null ? null : text(info, "version"),
                    rest == null ? null : rest.getAttribute("path"), rest == null ? null : rest.getAttribute("version"),
                    entities, i18n, modules(root, "servlet-filter"), modules(root, "servlet"));
        }
    }

    private static List<WebModule> modules(Element root, String tag) {
        List<WebModule> result = new ArrayList<>();
        NodeList list = root.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            List<String> patterns = new ArrayList<>();
            NodeList urls = e.getElementsByTagName("url-pattern");
            for (int j = 0; j < urls.getLength(); j++) {
                patterns.add(urls.item(j).getTextContent().trim());
            }
            List<String> dispatchers = new ArrayList<>();
            NodeList ds = e.getElementsByTagName("dispatcher");
            for (int j = 0; j < ds.getLength(); j++) {
                dispatchers.add(ds.item(j).getTextContent().trim());
            }
            String weight = e.getAttribute("weight");
            result.add(new WebModule(e.getAttribute("key"), e.getAttribute("class"), patterns,
                    e.getAttribute("location"), weight.isEmpty() ? 100 : Integer.parseInt(weight), dispatchers));
        }
        return result;
    }

    private static Element first(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }
}
