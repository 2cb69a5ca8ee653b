/*
 * Provides the embedded Derby database as a DbProvider service and keeps versioned module schemas
 * up to date. The constructor builds a pooled DataSource from system properties, falling back to
 * Derby defaults, then wraps it in a JDBC template and a ScriptRunner. If the DATABASE_PROPERTIES
 * table is missing, it runs the version-1 init script. updateDb reads a module's stored version
 * and runs the scripts for each later version in order. stop shuts down the whole Derby engine.
 */
package com.norteto.db.derby;

import com.norteto.db.api.DbProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.openide.util.lookup.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

@ServiceProvider(service = DbProvider.class)
public final class DerbyDbProvider implements DbProvider {
    private static final Logger log = LoggerFactory.getLogger(DerbyDbProvider.class);
    /**
     * Each setting is read from a system property named after this class, e.g.
     * "com.norteto.db.derby.DerbyDbProvider.url", falling back to the DEFAULT_ value when unset.
     */
    public static final String PROP_DRIVER = DerbyDbProvider.class.getName() +
            ".jdbcdriver";
    public static final String PROP_URL = DerbyDbProvider.class.getName() +
            ".url";
    public static final String PROP_USERNAME = DerbyDbProvider.class.getName() +
            ".username";
    public static final String PROP_PASSWORD = DerbyDbProvider.class.getName() +
            ".password";
    private static final String DEFAULT_DRIVER = EmbeddedDriver.class.getName();
    /**
     * create=true makes Derby create the database on first connection; the relative name "data"
     * resolves under derby.system.home.
     */
    private static final String DEFAULT_URL = "jdbc:derby:data;create=true";
    private static final String DEFAULT_USERNAME = "APP";
    private static final String DEFAULT_PASSWORD = "APP";
    private static final String GET_VERSION = ResourceBundle.getBundle(
            "com/norteto/db/derby/DerbyDbProvider_sql").getString("getVersion");
    private static final String USER_DIR = System.getProperty("netbeans.user");
    private static final String DB_SUBDIR = "/db";
    private final DataSource datasource;
    private final SimpleJdbcTemplate jdbcTemplate;
    private ScriptRunner scriptRunner;

    public DerbyDbProvider() throws SQLException {
        datasource = initDatasource();
        jdbcTemplate = new SimpleJdbcTemplate(datasource);
        scriptRunner = new ScriptRunner(jdbcTemplate);
        //If it doesn't exist, initialize the db
        if (!tableExists("DATABASE_PROPERTIES")) {
            // Loads dbversioning-init-1.sql, or its branding-specific variant, from beside this
            // class.
            runScriptsForVersion(getClass(), 1, "dbversioning-init");
        }
    }

    public void stop() {
        try {
            log.info("Shutting down derby");
            // Loading the embedded driver first lets DriverManager resolve the shutdown URL.
            Class.forName(EmbeddedDriver.class.getName());
            // An empty database name with shutdown=true stops the whole Derby system. Derby
            // reports this by throwing an SQLException, even when it succeeds.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            //"XJ015" is "successful shutdown"
            if (!"XJ015".equals(e.getSQLState())) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public DataSource getDatasource() {
        return datasource;
    }

    @Override
    public String getSqlDialect() {
        return "derby";
    }

    @Override
    public void updateDb(String module, int targetVersion, Class clazz,
            String... scripts) {
        //Update db to target version
        for (int version = getVersion(module); version < targetVersion;
                version++) {
            runScriptsForVersion(clazz, version + 1, scripts);
        }
    }

    private static DataSource initDatasource() {
        // This must be set before the first connection, because Derby reads it when the engine
        // boots.
        System.setProperty("derby.system.home", USER_DIR + DB_SUBDIR);
        BasicDataSource source = new BasicDataSource();
        source.setDriverClassName(System.getProperty(PROP_DRIVER,
                DEFAULT_DRIVER));
        source.setUrl(System.getProperty(PROP_URL, DEFAULT_URL));
        source.setUsername(System.getProperty(PROP_USERNAME, DEFAULT_USERNAME));
        source.setPassword(System.getProperty(PROP_PASSWORD, DEFAULT_PASSWORD));
        return source;
    }

    private void runScriptsForVersion(Class clazz, int version,
            String... scripts) {
        //Run all scripts over given version
        for (String script : scripts) {
            scriptRunner.loadAndExecute(clazz, script + "-" + version);
        }
    }

    private int getVersion(String module) {
        int version = 0;
        try {
            // Any DataAccessException, such as a missing table or no row for the module, leaves
            // the version at 0, so updateDb starts from version 1.
            version = jdbcTemplate.queryForInt(GET_VERSION, module);
        } catch (DataAccessException e) {
            //Uninitialized db
            log.info("Db module {} not yet initialized", module);
        }
        return version;
    }

    private boolean tableExists(String tableName) throws SQLException {
        //TODO:Pass schema
        try (Connection connection = datasource.getConnection();
                ResultSet tables = connection.getMetaData().getTables(null, "APP",
                        tableName, new String[]{"TABLE"})) {
            // One matching row is enough to show the table exists in the APP schema;
            // try-with-resources closes both the result set and the connection.
            return tables.next();
        }
    }
}
