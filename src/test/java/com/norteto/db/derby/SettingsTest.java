/*
 * Points the provider at an in-memory Derby database through PROP_URL. It checks that the provider
 * connects there instead of creating db/data under the user directory.
 */
package com.norteto.db.derby;

import com.norteto.db.api.DbProvider;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;

import static org.junit.Assert.*;

/**
 * The system properties that point the provider at another database.
 */
public class SettingsTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void connectsToTheDatabaseThatPropUrlNames() throws Exception {
        File userDir = tmp.getRoot();
        System.setProperty("netbeans.user", userDir.getPath());
        // Set before the lookup. The metadata URL leaves out the create attribute.
        System.setProperty(DerbyDbProvider.PROP_URL, "jdbc:derby:memory:settings;create=true");
        DbProvider provider = Lookup.getDefault().lookup(DbProvider.class);
        try (Connection connection = provider.getDatasource().getConnection()) {
            assertEquals("jdbc:derby:memory:settings", connection.getMetaData().getURL());
        }
        // The default database is never created under the user directory.
        assertFalse(new File(userDir, "db/data").exists());
    }
}
