/*
 * Checks the provider through the default Lookup, the way a caller module reaches it, against one
 * Derby database under a temporary user directory. The class rule and open() run once, so both
 * tests share that database, the provider and the JdbcTemplate. They touch different modules in
 * DATABASE_PROPERTIES, so their order does not matter.
 */
package com.norteto.db.derby;

import com.norteto.db.api.DbProvider;
import com.norteto.example.Example;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/**
 * The provider as a caller module reaches it: opening the database and updating a module.
 */
public class DerbyDbProviderTest {
    @ClassRule
    public static final TemporaryFolder USER_DIR = new TemporaryFolder();
    private static DbProvider provider;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void open() {
        // Set before the lookup, since the provider places its database under this directory, as
        // the db/data check shows.
        System.setProperty("netbeans.user", USER_DIR.getRoot().getPath());
        provider = Lookup.getDefault().lookup(DbProvider.class);
        jdbc = new JdbcTemplate(provider.getDatasource());
    }

    @Test
    public void opensTheDatabaseOnce() throws Exception {
        assertTrue(new File(USER_DIR.getRoot(), "db/data").isDirectory());
        jdbc.update("INSERT INTO DATABASE_PROPERTIES VALUES (?, ?)", "kept", 7);
        // Running the init script again would fail on the existing table
        new DerbyDbProvider();
        assertEquals(7, jdbc.queryForInt(
                "SELECT VERSION FROM DATABASE_PROPERTIES WHERE MODULE = ?", "kept"));
    }

    @Test
    public void updateDbRunsEachScriptOncePerVersion() {
        // The scripts example and tally, in versions 1 and 2, are found beside Example. Each run
        // of version 2 adds one row with ID 2 to its table, which is why a rerun from version 1
        // gives 1, 2, 2.
        provider.updateDb("example", 2, Example.class, "example", "tally");
        assertEquals(Arrays.asList(1, 2), ids("NOTES"));
        assertEquals(Arrays.asList(1, 2), ids("TALLY"));

        // At 2 nothing runs
        provider.updateDb("example", 2, Example.class, "example", "tally");
        assertEquals(Arrays.asList(1, 2), ids("TALLY"));

        // From 1 only version 2 runs; version 1 would recreate NOTES
        jdbc.update("UPDATE DATABASE_PROPERTIES SET VERSION = ? WHERE MODULE = ?", 1, "example");
        provider.updateDb("example", 2, Example.class, "example", "tally");
        assertEquals(Arrays.asList(1, 2, 2), ids("NOTES"));
        assertEquals(Arrays.asList(1, 2, 2), ids("TALLY"));
    }

    private static List<Integer> ids(String table) {
        // Ordering by ID makes the result comparable with Arrays.asList.
        return jdbc.queryForList("SELECT ID FROM " + table + " ORDER BY ID", Integer.class);
    }
}
