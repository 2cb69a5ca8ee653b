package com.norteto.db.api;

import javax.sql.DataSource;

/**
 * The database service that other modules find in the default Lookup.
 */
public interface DbProvider {

    /**
     * The Derby provider backs this with db/data under netbeans.user, unless PROP_URL names
     * another URL.
     */
    DataSource getDatasource();

    String getSqlDialect();

    /**
     * Runs each script's resource "<script>-<version>.sql", beside clazz, for every version after
     * the module's recorded one up to targetVersion.
     */
    void updateDb(String module, int targetVersion, Class clazz, String... scripts);
}
