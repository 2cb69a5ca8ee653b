package com.norteto.db.derby;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Scanner;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Runs .sql resources through the JDBC template, one update per statement.
 */
public class ScriptRunner {
    private static final Logger log = LoggerFactory.getLogger(ScriptRunner.class);
    private final SimpleJdbcTemplate jdbcTemplate;

    public ScriptRunner(SimpleJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public final void loadAndExecute(Class clazz, String name) {
        String branding = NbBundle.getBranding();
        //Try branding-specific script first
        InputStream is = clazz.getResourceAsStream(name + "_"+branding + ".sql");
        if (is == null) {
            is = clazz.getResourceAsStream(name + ".sql");
        }
        if (is == null) {
            throw new IllegalArgumentException("No script " + name + ".sql beside " + clazz.getName());
        }
        try {
            executeScript(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                //TODO: Perhaps a cleaner way to do this is to save input stream and close it later
                log.warn("Couldn't close an InputStream: ", e);
            }
        }
    }

    public final void executeScript(InputStream stream) {
        Scanner scanner = new Scanner(stream);
        StringBuilder builder = new StringBuilder();
        //Load a sql update
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Blank lines and "--" lines are skipped. Lines are joined with no separator, so a
            // statement spread over several lines needs its own spaces.
            if (!line.isEmpty() && !line.startsWith("--")) {
                builder.append(line);
                //If it ends with "*;" append and execute
                if (line.endsWith(";")) {
                    //TODO: This is awful
                    //Because single line queries are OK, but not both multis on one line and multiline together
                    String[] parts = builder.toString().split(";");
                    // Each ";"-separated piece runs on its own, so "DROP TABLE A;DROP TABLE B;"
                    // gives two updates.
                    for (String part : parts) {
                        executeSqlUpdate(part);
                    }
                    builder = new StringBuilder();
                }
            }
        }
    }

    private void executeSqlUpdate(String sql) {
        //"X0X05" and "42Y55": the object does not exist; such DROP failures are ignored
        try {
            jdbcTemplate.update(sql);
        } catch (UncategorizedSQLException e) {
            SQLException sqlException = e.getSQLException();
            // Only DROP statements may fail silently, and only on these two states. Every other
            // failure propagates.
            if ("X0X05".equals(sqlException.getSQLState()) && sql.trim().regionMatches(true, 0, "DROP", 0, 4)) {
                log.debug(sqlException.getMessage());
            } else {
                throw e;
            }
        } catch (BadSqlGrammarException e) {
            SQLException sqlException = e.getSQLException();
            if ("42Y55".equals(sqlException.getSQLState()) && sql.trim().regionMatches(true, 0, "DROP", 0, 4)) {
                log.debug(sqlException.getMessage());
            } else {
                throw e;
            }
        }
    }
}
