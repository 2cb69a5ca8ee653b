package com.norteto.example;

import com.norteto.db.api.DbProvider;
import com.norteto.db.derby.Installer;

import java.io.File;

import org.openide.util.Lookup;
import org.openide.util.SharedClassObject;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plays the platform's part and a caller module's: updates the module "example" to version 2 and
 * reads it back, then closes the Installer as the platform does at exit.
 */
public class Example {

    public static void main(String[] args) {
        // The platform's launcher sets the user directory
        String userDir = new File("target/example-user").getAbsolutePath();
        // Must precede the lookup below, because the provider takes the database location from it.
        System.setProperty("netbeans.user", userDir);
        System.out.println("1. netbeans.user is " + userDir);

        DbProvider provider = Lookup.getDefault().lookup(DbProvider.class);
        System.out.println("2. Found " + provider.getClass().getName() + " in the default Lookup");

        provider.updateDb("example", 2, Example.class, "example");
        System.out.println("3. Updated module example to version 2");

        JdbcTemplate jdbc = new JdbcTemplate(provider.getDatasource());
        for (Object row : jdbc.queryForList("SELECT ID, TEXT FROM NOTES ORDER BY ID")) {
            System.out.println("4. Row " + row);
        }
        System.out.println("4. Version " + jdbc.queryForInt(
                "SELECT VERSION FROM DATABASE_PROPERTIES WHERE MODULE = ?", "example")
                + ", dialect " + provider.getSqlDialect());

        // Version 2 is already recorded, so no script runs and the row count stays the same.
        provider.updateDb("example", 2, Example.class, "example");
        System.out.println("5. Updated again: " + jdbc.queryForInt("SELECT COUNT(*) FROM NOTES")
                + " rows, nothing ran twice");

        System.out.println("6. Closing the module");
        // Closing stops Derby, so no connection can be made after this.
        SharedClassObject.findObject(Installer.class, true).close();
    }
}
