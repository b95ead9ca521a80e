/*
 * Stand-in host wiring for the services every host product offers (SAL, events, scheduler,
 * ActiveObjects, template renderer, plugin system, mail, OAuth consumers): creates them over the
 * host's data and provides them to the host.
 */
package standin.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.oauth.serviceprovider.ServiceProviderConsumerStore;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;

import standin.Host;
import standin.PluginDescriptor;

public final class CommonServices {
    private CommonServices() {
    }

    public static void register(Host host, PluginDescriptor descriptor) {
        // Each service object implements only its own host interface, so that injection by type
        // finds exactly one bean per interface.
        StandInUserManager users = new StandInUserManager(host);
        host.provide(UserManager.class, users);
        host.provide(LocaleResolver.class, users::getLocale);
        host.provide(TimeZoneManager.class, users::getUserTimeZone);
        host.provide(WebSudoManager.class, users::canExecuteRequest);

        StandInApplicationProperties application = new StandInApplicationProperties(host);
        host.provide(ApplicationProperties.class, application);
        host.provide(LoginUriProvider.class, application::getLoginUri);
        host.provide(LicenseHandler.class, new StandInLicenseHandler(host));

        host.provide(I18nResolver.class, new StandInI18nResolver(descriptor.i18nResource()));
        host.provide(TransactionTemplate.class, new TransactionTemplate() {
            @Override
            public <T> T execute(TransactionCallback<T> callback) {
                // Runs the callback straight away with no transaction around it, so a failure in
                // the callback rolls nothing back, unlike SAL's TransactionTemplate in a host,
                // which wraps the callback in a database transaction.
                return callback.doInTransaction();
            }
        });

        host.provide(EventPublisher.class, new StandInEventPublisher());
        host.provide(SchedulerService.class, new StandInSchedulerService());
        host.provide(ActiveObjects.class, new StandInActiveObjects(host.home.resolve("db"), descriptor.aoEntities()));
        host.provide(TemplateRenderer.class, new StandInTemplateRenderer());

        StandInPluginAccessor plugins = new StandInPluginAccessor(descriptor);
        host.provide(PluginAccessor.class, plugins);
        host.provide(PluginMetadataManager.class, plugins::isUserInstalled);
        host.provide(OsgiContainerManager.class, plugins::getServiceTracker);

        host.provide(MailServerManager.class, new StandInMailServer(host.home.resolve("outbox")));
        host.provide(ServiceProviderConsumerStore.class, key -> host.data.oauthConsumers.stream()
                .filter(c -> c.key.equals(key)).findFirst()
                .map(c -> new ServiceProviderConsumerStore.Consumer(c.key, c.twoLOImpersonationAllowed)).orElse(null));
    }
}
