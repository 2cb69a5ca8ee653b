/*
 * Runs scripts through a ScriptRunner built on the provider's DataSource, with one database,
 * runner and template shared by every test in the class. A script comes either from a string
 * through run() or as a named resource beside this class.
 */
package com.norteto.db.derby;

import com.norteto.db.api.DbProvider;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

import static org.junit.Assert.*;

/**
 * How the provider's ScriptRunner reads and runs a script.
 */
public class ScriptRunnerTest {
    @ClassRule
    public static final TemporaryFolder USER_DIR = new TemporaryFolder();
    private static SimpleJdbcTemplate jdbc;
    private static ScriptRunner runner;

    @BeforeClass
    public static void open() {
        System.setProperty("netbeans.user", USER_DIR.getRoot().getPath());
        jdbc = new SimpleJdbcTemplate(Lookup.getDefault().lookup(DbProvider.class).getDatasource());
        runner = new ScriptRunner(jdbc);
    }

    private static void run(String script) {
        runner.executeScript(new ByteArrayInputStream(script.getBytes()));
    }

    @Test
    public void skipsCommentsAndJoinsLines() {
        // The comment and blank lines are skipped, CREATE spans two lines, and the last line holds
        // two statements. The sum checks both rows: (1 + 2) + (3 + 4) = 10.
        run("-- a table\n\nCREATE TABLE T (A INT,\n B INT);\n"
                + "INSERT INTO T VALUES (1, 2);INSERT INTO T VALUES (3, 4);\n");
        assertEquals(10, jdbc.queryForInt("SELECT SUM(A + B) FROM T"));
    }

    @Test
    public void takesTheBrandedScriptFirst() {
        NbBundle.setBranding("test");
        try {
            runner.loadAndExecute(ScriptRunnerTest.class, "brand");
        } finally {
            // Cleared in finally, so a failed run leaves no branding behind for the other tests.
            NbBundle.setBranding(null);
        }
        // The query names the column BRANDED, so it only succeeds if the script that ran created
        // BRAND with that column.
        assertEquals(0, jdbc.queryForInt("SELECT COUNT(BRANDED) FROM BRAND"));
    }

    @Test
    public void ignoresOnlyTheDropOfAMissingObject() {
        run("DROP TABLE MISSING;\nDROP VIEW MISSING;\n");
        // The same state from ALTER, and another failure from DROP, propagate
        for (String sql : new String[]{"ALTER TABLE MISSING ADD X INT;", "DROP TABLE SYS.SYSTABLES;"}) {
            try {
                run(sql);
                fail(sql);
            } catch (DataAccessException e) {
                // expected
            }
        }
    }
}
