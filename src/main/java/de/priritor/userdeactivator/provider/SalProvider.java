/*
 * Gathers five SAL services of the host application (users, licensing, application properties,
 * locale and time zone) into one named component, each held in a public final field that the
 * constructor assigns once and never changes.
 */
package de.priritor.userdeactivator.provider;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Component to home components.
 *
 */
@Named
public class SalProvider {
    public final UserManager userManager;
    public final LicenseHandler licenseHandler;
    public final ApplicationProperties applicationProperties;
    public final LocaleResolver localeResolver;
    public final TimeZoneManager timeZoneManager;

    @Inject
	public SalProvider(
    		@ComponentImport UserManager userManager,
    		@ComponentImport LicenseHandler licenseHandler,
    		@ComponentImport ApplicationProperties applicationProperties,
    		@ComponentImport LocaleResolver localeResolver,
    		@ComponentImport TimeZoneManager timeZoneManager) {
        super();
        this.userManager = userManager;
        this.licenseHandler = licenseHandler;
        this.applicationProperties = applicationProperties;
        this.localeResolver = localeResolver;
        this.timeZoneManager = timeZoneManager;
    }
}
