/*
 * Stops the Derby provider when the module closes.
 */
package com.norteto.db.derby;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;

public class Installer extends ModuleInstall {

    @Override
    public void close() {
        Lookup.getDefault().lookup(DerbyDbProvider.class).stop();
    }
}
