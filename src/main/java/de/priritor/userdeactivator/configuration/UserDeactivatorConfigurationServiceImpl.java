/*
 * Keeps the plugin's whole configuration as one JSON document in an Active Objects table and loads
 * or saves it as a UserDeactivatorConfiguration. When the plugin is enabled and the table has no
 * row yet, a default configuration row is inserted first, and any legacy auto deactivation
 * settings are then copied into it. That order matters because the migration goes through load and
 * save, and both fail without a row. Reads and writes go to the row with the highest ID, found by
 * getCurrentAoConfiguration, so extra rows are tolerated but ignored.
 */
package de.priritor.userdeactivator.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.userdeactivator.ao.AoUserDeactivatorConfiguration;
import de.priritor.userdeactivator.autodeactivate.legacy.LegacyAutoDeactivateConfigurationManager;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.model.LicenseOptimizerConfiguration;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.util.GlobalObjectMapper;
import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDeactivatorConfigurationServiceImpl extends PluginEnabledEventListener
        implements UserDeactivatorConfigurationService {

	/**
	 * Entity manager for the configuration table; every read and write below is wrapped in
	 * executeInTransaction.
	 */
	private final ActiveObjects ao;
	/**
	 * Source of the auto deactivation settings in their older storage, read only right after the
	 * default row has been created.
	 */
	private final LegacyAutoDeactivateConfigurationManager legacyAutoDeactivateConfigurationManager;
	private static final Logger log = LoggerFactory.getLogger(UserDeactivatorConfigurationServiceImpl.class);

	@Autowired
	public UserDeactivatorConfigurationServiceImpl(@ComponentImport ActiveObjects activeObjects, @ComponentImport EventPublisher eventPublisher,
			LegacyAutoDeactivateConfigurationManager legacyAutoDeactivateConfigurationManager) {
		super(eventPublisher);
		this.ao = activeObjects;
		this.legacyAutoDeactivateConfigurationManager = legacyAutoDeactivateConfigurationManager;
		UserDeactivatorConfigurationServiceImpl.log.debug("UserDeactivatorConfigurationServiceImpl {}", this);
	}

	@Override
	public void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
		// Runs on each enable but acts only when no configuration row exists, so an existing
		// configuration, including one already migrated, is never overwritten or migrated twice.
		Optional<AoUserDeactivatorConfiguration> currentAoConfiguration = getCurrentAoConfiguration();
		if (!currentAoConfiguration.isPresent()) {
			createDefaultConfiguration();
			migrateLegacyAutoDeactivateConfiguration();
		}
	}

	/**
	 * Called only right after createDefaultConfiguration, so load returns the defaults. Their auto
	 * deactivation part is replaced by the legacy one, while the license optimizer defaults stay.
	 * If no legacy configuration is found, the defaults are left as they are.
	 */
	private void migrateLegacyAutoDeactivateConfiguration() {
		log.info("Legacy auto deactivation configuration: loading");
		Optional<AutoDeactivateConfiguration> legacyConfOptional = legacyAutoDeactivateConfigurationManager.loadLegacyConfiguration();
		if (!legacyConfOptional.isPresent()) {
			log.info("Legacy auto deactivation configuration: not found");
			return;
		}
		UserDeactivatorConfiguration conf = load();
		conf.setAutoDeactivateConfiguration(legacyConfOptional.get());
		save(conf);
	}

	@Override
	public UserDeactivatorConfiguration load() {
		// Two failure points give two messages: no row at all throws "Not able to load", while
		// JSON that GlobalObjectMapper cannot turn into an object throws "Not able to
		// deserialize". Stored JSON without a license optimizer part gets the default one in the
		// returned object only; it is written back only when save is called.
		return getCurrentAoConfiguration()
				.map(AoUserDeactivatorConfiguration::getConfigurationJson)
				.map(json -> GlobalObjectMapper.deserializeFromJson(json, UserDeactivatorConfiguration.class))
				.orElseThrow(() -> new IllegalStateException("Not able to load the configuration"))
				.map(configuration -> {
					if (configuration.getLicenseOptimizerConfiguration() == null) {
						configuration.setLicenseOptimizerConfiguration(LicenseOptimizerConfiguration.createDefaultConfiguration());
					}
					return configuration;
				})
				.orElseThrow(() -> new IllegalStateException("Not able to deserialize the configuration"));
	}

	@Override
	public boolean save(@NotNull UserDeactivatorConfiguration conf) {
		Optional<String> confJson = GlobalObjectMapper.serializeToJson(conf);
		if (!confJson.isPresent()) {
			return false;
		}
		return ao.executeInTransaction(() -> {
			AoUserDeactivatorConfiguration aoConf = getCurrentAoConfiguration()
					.orElseThrow(() -> new IllegalStateException("Not able to load the current configuration"));
			aoConf.setConfigurationJson(confJson.get());
			aoConf.save();
			return true;
		});
	}

	private Optional<AoUserDeactivatorConfiguration> getCurrentAoConfiguration() {
		log.debug("Trying to load config from AO {}", this);

		// Sorting by ID descending puts the highest ID first: with rows 3, 7 and 5 stored, the
		// array is [7, 5, 3] and row 7 is used.
		AoUserDeactivatorConfiguration[] configurations = ao.executeInTransaction(() -> ao.find(AoUserDeactivatorConfiguration.class, Query.select().order("ID DESC")));

		log.debug("Loaded configuration: entries count: {}", configurations.length);

		// Extra rows are only logged, not deleted, so they stay in the table on every later call.
		if (configurations.length > 1) {
			log.warn("Too many configuration entries in the DB, only the one with the biggest ID will be used. Count: {}, IDs: {}",
				configurations.length, Stream.of(configurations).map(Entity::getID).collect(Collectors.toList())
			);
		}
		return configurations.length == 0 ? Optional.empty() : Optional.of(configurations[0]);
	}

	@NotNull
	private void createDefaultConfiguration() {
		log.info("Default configuration: creating");
		UserDeactivatorConfiguration conf = new UserDeactivatorConfiguration();
		conf.setAutoDeactivateConfiguration(AutoDeactivateConfiguration.createDefaultConfiguration());
		conf.setLicenseOptimizerConfiguration(LicenseOptimizerConfiguration.createDefaultConfiguration());

		// A serialization failure aborts with a RuntimeException before anything is written.
		String confJson = GlobalObjectMapper.serializeToJson(conf)
				.orElseThrow(() -> new RuntimeException("Problem with deserializing the configuration"));

		ao.executeInTransaction(() -> {
			ao.create(AoUserDeactivatorConfiguration.class, new DBParam("CONFIGURATION_JSON", confJson)).save();
			return null;
		});
		log.info("Default configuration: created");
	}

}
