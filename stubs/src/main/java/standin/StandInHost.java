/*
 * Stand-in for the host product (Jira, Confluence, Bitbucket or Bamboo) that loads the plugin: it reads
 * the plugin's descriptor, builds the plugin's Spring context with the host's services as beans, serves
 * the REST resources, the servlet filters and servlets, logs users in against the host data and
 * publishes PluginEnabledEvent once the plugin is up.
 *
 * Start: java standin.StandInHost <jira|confluence|bitbucket|bamboo> <port> <host data file> [home folder]
 */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import jakarta.inject.Named;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.stereotype.Component;

public class StandInHost {
    private static final Logger log = LoggerFactory.getLogger(StandInHost.class);
    private static final Map<String, Class<? extends Annotation>> PRODUCT_COMPONENTS = Map.of(
            "jira", JiraComponent.class, "confluence", ConfluenceComponent.class,
            "bitbucket", BitbucketComponent.class, "bamboo", BambooComponent.class, "fecru", FecruComponent.class);

    private final Host host;
    private final PluginDescriptor descriptor;
    private final GenericApplicationContext context;
    private final Server server;

    private StandInHost(Host host, PluginDescriptor descriptor, GenericApplicationContext context, Server server) {
        this.host = host;
        this.descriptor = descriptor;
        this.context = context;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !PRODUCT_COMPONENTS.containsKey(args[0]) || args[0].equals("fecru")) {
            System.err.println("usage: StandInHost <jira|confluence|bitbucket|bamboo> <port> <host data file> [home folder]");
            System.exit(2);
        }
        java.nio.file.Path home = args.length > 3 ? java.nio.file.Path.of(args[3])
                : Files.createTempDirectory("standin-" + args[0]);
        StandInHost running = start(args[0], Integer.parseInt(args[1]), java.nio.file.Path.of(args[2]), home);
        Runtime.getRuntime().addShutdownHook(new Thread(running::stop));
        running.server.join();
    }

    /** Starts the host for a product on 127.0.0.1:port with the given data file and working folder. */
    public static StandInHost start(String product, int port, java.nio.file.Path dataFile, java.nio.file.Path home)
            throws Exception {
        Files.createDirectories(home);
        String baseUrl = "http://127.0.0.1:" + port;
        System.setProperty("standin.baseUrl", baseUrl);
        PluginDescriptor descriptor = PluginDescriptor.read("/atlassian-plugin.xml");
        Host host = new Host(product, HostData.load(dataFile), home);

        standin.common.CommonServices.register(host, descriptor);
        standin.upm.UpmServices.register(host);
        standin.crowd.CrowdServices.register(host);
        standin.jira.JiraServices.register(host);
        standin.confluence.ConfluenceServices.register(host);
        standin.bitbucket.BitbucketServices.register(host);
        standin.bamboo.BambooServices.register(host);

        GenericApplicationContext context = buildPluginContext(host);
        Server server = startWebServer(host, descriptor, context, port);
        log.info("Stand-in {} is up at {} with plugin {}", product, baseUrl, descriptor.pluginKey());

        host.service(EventPublisher.class).publish(
                new PluginEnabledEvent(host.service(PluginAccessor.class).getPlugin(descriptor.pluginKey())));
        return new StandInHost(host, descriptor, context, server);
    }

    /** The plugin's Spring context: the host's services, then the plugin's components for this product. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static GenericApplicationContext buildPluginContext(Host host) {
        GenericApplicationContext context = new GenericApplicationContext();
        host.services().forEach((type, service) ->
                context.registerBean("host:" + type.getName(), (Class) type, () -> service));

        Class<? extends Annotation> own = PRODUCT_COMPONENTS.get(host.product);
        List<Class<? extends Annotation>> others = PRODUCT_COMPONENTS.values().stream().filter(a -> a != own).toList();
        TypeFilter otherProductOnly = (reader, factory) -> {
            var metadata = reader.getAnnotationMetadata();
            return !metadata.hasAnnotation(own.getName())
                    && others.stream().anyMatch(a -> metadata.hasAnnotation(a.getName()));
        };
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Named.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(own));
        scanner.addExcludeFilter(otherProductOnly);
        scanner.scan("de.priritor");
        context.refresh();
        return context;
    }

    private static Server startWebServer(Host host, PluginDescriptor descriptor, GenericApplicationContext context,
                                         int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);

        List<PluginDescriptor.WebModule> filters = descriptor.filters().stream()
                .sorted(Comparator.comparingInt(PluginDescriptor.WebModule::weight)).toList();
        // As the products' servlet container does, only a POST body becomes request parameters; the
        // form-encoded body of a PUT stays unread for the filters that read it.
        handler.addFilter(new FilterHolder((Filter) (req, res, chain) -> chain.doFilter(
                "POST".equals(((jakarta.servlet.http.HttpServletRequest) req).getMethod()) ? req
                        : new QueryParametersOnly((jakarta.servlet.http.HttpServletRequest) req), res)), "/*", request);
        for (PluginDescriptor.WebModule module : filters) {
            // Filters at after-encoding and before-login are sorted together by weight here, so a
            // lighter before-login filter can run ahead of a heavier after-encoding one. Likewise,
            // before-decoration and before-dispatch share one weight order after login. The
            // products instead run every after-encoding filter before any before-login one, and
            // every before-decoration filter before any before-dispatch one.
            if (isBeforeLogin(module)) {
                addFilter(handler, context, module, request);
            }
        }
        HostLoginFilter login = new HostLoginFilter(host);
        handler.addFilter(new FilterHolder(login), "/*", request);
        for (PluginDescriptor.WebModule module : filters) {
            if (!isBeforeLogin(module)) {
                addFilter(handler, context, module, request);
            }
        }
        for (PluginDescriptor.WebModule module : descriptor.servlets()) {
            Servlet servlet = (Servlet) context.getAutowireCapableBeanFactory().createBean(Class.forName(module.className()));
            ServletHolder holder = new ServletHolder(module.key(), servlet);
            for (String pattern : module.urlPatterns()) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }

        ResourceConfig rest = new ResourceConfig();
        rest.register(JacksonFeature.class);
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type != null && !name.startsWith("host:")
                    && (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class))) {
                rest.register(context.getBean(name));
            }
        }
        // Only the descriptor's own version is mounted, whereas the products' REST plugin also
        // answers the same resources under /rest/<path>/latest.
        handler.addServlet(new ServletHolder(new ServletContainer(rest)),
                "/rest" + descriptor.restPath() + "/" + descriptor.restVersion() + "/*");
        handler.addServlet(new ServletHolder(new HostAdminServlet(host)), "/host/*");
        handler.addServlet(new ServletHolder(new HostPageServlet(login)), "/");
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static boolean isBeforeLogin(PluginDescriptor.WebModule module) {
        return "before-login".equals(module.location()) || "after-encoding".equals(module.location());
    }

    private static void addFilter(ServletContextHandler handler, GenericApplicationContext context,
                                  PluginDescriptor.WebModule module, EnumSet<DispatcherType> dispatch)
            throws ClassNotFoundException {
        Class<?> type = Class.forName(module.className());
        if (context.getBeanNamesForType(type).length == 0) {
            log.info("Filter module {} is not for this product; skipped", module.key());
            return;
        }
        Filter filter = (Filter) context.getBean(type);
        FilterHolder holder = new FilterHolder(filter);
        holder.setName(module.key());
        EnumSet<DispatcherType> dispatchers = module.dispatchers().isEmpty() ? dispatch
                : EnumSet.copyOf(module.dispatchers().stream().map(DispatcherType::valueOf).toList());
        for (String pattern : module.urlPatterns()) {
            int star = pattern.indexOf('*');
            if (star < 0 || pattern.startsWith("*.") || star == pattern.length() - 1 && pattern.endsWith("/*")) {
                handler.addFilter(holder, pattern, dispatchers);
                continue;
            }
            // A host pattern with a * inside a path (one segment each) is no servlet pattern: it is
            // mapped on the prefix before its first *, and the filter runs only where the whole pattern matches.
            java.util.regex.Pattern glob = java.util.regex.Pattern.compile(java.util.Arrays.stream(pattern.split("\\*", -1))
                    .map(java.util.regex.Pattern::quote).collect(java.util.stream.Collectors.joining("[^/]*")));
            FilterHolder guarded = new FilterHolder((Filter) (req, res, chain) -> {
                jakarta.servlet.http.HttpServletRequest http = (jakarta.servlet.http.HttpServletRequest) req;
                if (glob.matcher(http.getRequestURI().substring(http.getContextPath().length())).matches()) {
                    filter.doFilter(req, res, chain);
                } else {
                    chain.doFilter(req, res);
                }
            });
            guarded.setName(module.key() + " " + pattern);
            handler.addFilter(guarded, pattern.substring(0, pattern.lastIndexOf('/', star)) + "/*", dispatchers);
        }
    }

    /** A request whose parameters come from its query string only. */
    private static final class QueryParametersOnly extends jakarta.servlet.http.HttpServletRequestWrapper {
        private final Map<String, String[]> parameters = new java.util.LinkedHashMap<>();

        QueryParametersOnly(jakarta.servlet.http.HttpServletRequest request) {
            super(request);
            String query = request.getQueryString();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
                String[] old = parameters.getOrDefault(name, new String[0]);
                String[] values = java.util.Arrays.copyOf(old, old.length + 1);
                values[old.length] = value;
                parameters.put(name, values);
            }
        }

        @Override
        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null ? null : values[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return java.util.Collections.unmodifiableMap(parameters);
        }

        @Override
        public java.util.Enumeration<String> getParameterNames() {
            return java.util.Collections.enumeration(parameters.keySet());
        }
    }

    public Host host() {
        return host;
    }

    public PluginDescriptor descriptor() {
        return descriptor;
    }

    public GenericApplicationContext context() {
        return context;
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Stopping the web server failed", e);
        }
        context.close();
        ((standin.common.StandInSchedulerService) host.service(com.atlassian.scheduler.SchedulerService.class)).shutdown();
        ((standin.common.StandInActiveObjects) host.service(com.atlassian.activeobjects.external.ActiveObjects.class)).close();
    }
}
