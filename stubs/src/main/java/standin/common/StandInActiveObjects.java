/*
 * Stand-in for the host's ActiveObjects: hands on to net.java.ao's EntityManager over an H2 file
 * database in the host's home; the plugin's entities are migrated at start.
 */
package standin.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInActiveObjects implements ActiveObjects {
    private static final Logger log = LoggerFactory.getLogger(StandInActiveObjects.class);

    private final EntityManager entityManager;
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);

    /**
     * @param database    the H2 database file (without suffix)
     * @param entityNames class names of the plugin's entities; names that do not load are skipped
     */
    @SuppressWarnings("unchecked")
    public StandInActiveObjects(Path database, List<String> entityNames) {
        String url = "jdbc:h2:file:" + database.toAbsolutePath();
        try {
            Files.createDirectories(database.toAbsolutePath().getParent());
            // Table names are the plain upper-case underscore form of the entity names, with no
            // per-plugin prefix, unlike the host's ActiveObjects, which puts an AO_ prefix derived
            // from the plugin before each table name, so raw SQL criteria see different table
            // names here.
            entityManager = EntityManagerBuilder.url(url).username("sa").password("").auto()
                    .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                    .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                    .build();
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            for (String name : entityNames == null ? List.<String>of() : entityNames) {
                try {
                    Class<?> type = Class.forName(name, true, StandInActiveObjects.class.getClassLoader());
                    if (RawEntity.class.isAssignableFrom(type)) {
                        entities.add((Class<? extends RawEntity<?>>) type);
                    } else {
                        log.warn("ActiveObjects entity {} is no RawEntity; skipped", name);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    log.warn("ActiveObjects entity {} does not load; skipped ({})", name, e.toString());
                }
            }
            entityManager.migrate(entities.toArray(new Class[0]));
            log.info("ActiveObjects on {}: migrated {}", url, entities.stream().map(Class::getSimpleName).toList());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up ActiveObjects on " + url, e);
        }
    }

    private static IllegalStateException failure(SQLException e) {
        return new IllegalStateException("ActiveObjects: " + e.getMessage(), e);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Runs the callback in one database transaction; a nested call joins the running one. */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) {
            return callback.doInTransaction();
        }
        inTransaction.set(true);
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            inTransaction.remove();
        }
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        // Always reports H2, unlike the host's ActiveObjects, which reports the database type the
        // product actually runs on.
        return () -> DatabaseType.H2;
    }

    /** Closes the database connections (the host is shutting down). */
    public void close() {
        entityManager.getProvider().dispose();
    }
}
