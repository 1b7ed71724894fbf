/*
 * Groups the application's typed Dao stores behind one interface, one getter per store, holding
 * strings, users, crypt artifacts, grants, push package lists and Auth0Data.
 */
package net.dalsalix.mc.dao;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth0.Auth0Data;

/**
 * Grouping of data objects for better interface access.
 */
public interface DataContext {

    Dao<String> getCookieDao();

    Dao<User> getUserDao();

    Dao<CryptArtifacts> getKeyDao();

    Dao<Grant> getKeyGrantDao();

    Dao<String> getPreferencesDao();

    Dao<String> getUserSettingsDao();

    Dao<PushPackage.List> getPushPackageDao();

    Dao<Auth0Data> getAuth0Dao();
}
