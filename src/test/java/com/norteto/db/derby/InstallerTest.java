/*
 * Opens the database through the provider and proves it answers at its db/data path. It then
 * closes the Installer singleton and expects Derby to refuse connections.
 */
package com.norteto.db.derby;

import com.norteto.db.api.DbProvider;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;
import org.openide.util.SharedClassObject;

import static org.junit.Assert.*;

/**
 * Closing the module as the platform does at exit.
 */
public class InstallerTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closeStopsDerby() throws Exception {
        File userDir = tmp.getRoot();
        System.setProperty("netbeans.user", userDir.getPath());
        Lookup.getDefault().lookup(DbProvider.class);
        String url = "jdbc:derby:" + new File(userDir, "db/data").getAbsolutePath();
        // The URL has no create attribute, so this only connects to the database the provider
        // already made.
        DriverManager.getConnection(url).close();

        // Passing true creates the instance if none exists yet.
        SharedClassObject.findObject(Installer.class, true).close();
        try {
            DriverManager.getConnection(url);
            fail("Derby still runs");
        } catch (SQLException e) {
            // expected
        }
    }
}
