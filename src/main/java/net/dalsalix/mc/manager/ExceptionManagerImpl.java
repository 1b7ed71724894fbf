/*
 * Keeps the application, preferences manager, user manager and build string it is given. The
 * ExceptionManager interface it implements declares no methods, so the class adds no behavior of
 * its own.
 */
package net.dalsalix.mc.manager;

import android.app.Application;

public class ExceptionManagerImpl implements ExceptionManager {

    private final Application application;
    private final PreferencesManager preferencesManager;
    private final UserManager userManager;
    private final String buildString;

    public ExceptionManagerImpl(
            Application application,
            PreferencesManager preferencesManager,
            UserManager userManager,
            String buildString) {

        this.application = application;
        this.preferencesManager = preferencesManager;
        this.userManager = userManager;
        this.buildString = buildString;
    }
}
