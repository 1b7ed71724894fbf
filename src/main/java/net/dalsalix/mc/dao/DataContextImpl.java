package net.dalsalix.mc.dao;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth0.Auth0Data;

/**
 * Grouping of data objects for better interface access.
 */
public class DataContextImpl implements DataContext {

    private final Dao<String> configDao;

    private final Dao<String> preferencesDao;

    private final Dao<String> userSettingsDao;

    private final Dao<String> cookieDao;

    private final Dao<User> userDao;

    private final Dao<CryptArtifacts> keyDao;

    private final Dao<Grant> keyGrantDao;

    private final Dao<PushPackage.List> pushPackageDao;

    private final Dao<Auth0Data> auth0Dao;

    /**
     * List of all available daos.
     */
    private final List<Dao<?>> allDaos;

    /**
     * Creates a persistent instance.
     * @param context Context for preference access.
     */
    public DataContextImpl(Context context) {

        // Create unencrypted storage for config values.
        // This is required to get the data version and
        // db password.
        configDao = new CachingDao<>(
                      new PlainPreferencesDao<>(context, "config", String.class),
                      100);

        // The password must exist before any encrypted store is built, since each derives its keys
        // in its constructor. If it changes, existing entries are no longer found.
        String dbPwd = derivePassword(context, configDao);

        // Create encrypted preferences.
        preferencesDao = new CachingDao<>(
                         new EncryptedPreferencesDao<>(context, "prefsE", String.class, dbPwd),
                         100);

        userSettingsDao = new CachingDao<>(
                           new EncryptedPreferencesDao<>(context, "userSettingsE", String.class, dbPwd),
                           100);

        cookieDao = new CachingDao<>(
                     new EncryptedPreferencesDao<>(context, "cookieE", String.class, dbPwd),
                     100);

        userDao = new CachingDao<>(
                   new EncryptedPreferencesDao<>(context, "userE", User.class, dbPwd),
                   100);

        keyDao = new CachingDao<>(
                  new EncryptedPreferencesDao<>(context, "keyE", CryptArtifacts.class, dbPwd),
                  100);

        keyGrantDao = new CachingDao<>(
                       new EncryptedPreferencesDao<>(context, "keyGrantE", Grant.class, dbPwd),
                       100);

        pushPackageDao = new CachingDao<>(
                          new EncryptedPreferencesDao<>(context, "pushPackageE", PushPackage.List.class, dbPwd),
                          100);

        auth0Dao = new CachingDao<>(
                          new EncryptedPreferencesDao<>(context, "auth0E", Auth0Data.class, dbPwd),
                          100);

        // Every store must be listed here so that upgrade reaches it and its cache is cleared
        // after migration.
        allDaos = Arrays.asList(
                configDao,
                preferencesDao,
                userSettingsDao,
                cookieDao,
                userDao,
                keyDao,
                keyGrantDao,
                pushPackageDao,
                auth0Dao);

        // Check the data version and perform upgrades.
        String versionString = configDao.get("", "dataVersion");
        // A missing version counts as 0, which runs every migration step. A non-numeric value
        // throws NumberFormatException.
        int version = versionString == null ? 0 : Integer.parseInt(versionString);
        final int EXPECTED_VERSION = 4;
        if (version < EXPECTED_VERSION) {
            // Migration runs before the upgrade loop, so each CachingDao then drops anything
            // cached during migration.
            migrate(context, version);
            for (Dao<?> dao : allDaos) {
                dao.upgrade(version);
            }
        }
        else if (version > EXPECTED_VERSION) {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        // Rewrites the same value when nothing changed; a newer version never gets here because of
        // the throw above.
        configDao.save("", "dataVersion", Integer.toString(EXPECTED_VERSION));
    }

    /**
     * Derives the database password.
     * @param context Context for database access.
     * @param configDao Access to not encrypted values.
     * @return The derived password.
     */
    private static String derivePassword(Context context, Dao<String> configDao) {

        // Currently, we use the ANDROID_ID as a "password".
        // This is somewhat risky as this value may change on a factory reset.
        final String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: an id of "abc" gives "pwdabc". A null id gives "pwdnull" instead of an error.
        return "pwd" + ANDROID_ID;
    }

    /**
     * Performs all required data migration tasks.
     *
     * @param context Context for preference access.
     * @param version The stored data version before migration.
     */
    private void migrate(Context context, int version) {

        // Steps are cumulative. A store at version 0 or 1 runs all three blocks in order, and one
        // at version 3 runs only the last.
        if (version < 2) {
            // Remove all keys and users.
            for (User u : userDao.getAll("")) {
                // Keys are partitioned by each user's mobile id, so they are removed before the
                // user list that names them.
                keyDao.deletePartition(u.getMobileId());
            }
            userDao.deletePartition("");
            cookieDao.deletePartition("");
        }

        // Migrate from old preferences implementation.
        if (version < 3) {
            // Same preference file as the plain store behind configDao, read here without its
            // cache.
            Dao<String> oldConfigDao = new PlainPreferencesDao<>(context, "config", String.class);
            Dao<String> oldCookieDao = new PlainPreferencesDao<>(context, "cookie", String.class);
            Dao<User> oldUserDao = new PlainPreferencesDao<>(context, "user", User.class);
            Dao<CryptArtifacts> oldKeyDao = new PlainPreferencesDao<>(context, "key", CryptArtifacts.class);
            Dao<Grant> oldKeyGrantDao = new PlainPreferencesDao<>(context, "keyGrant", Grant.class);
            Dao<PushPackage.List> oldPushPackageDao = new PlainPreferencesDao<>(context, "pushPackage", PushPackage.List.class);

            // The rest is stored in the "plain" default partition.
            Set<String> remainingKeys = new HashSet<>(oldConfigDao.getAllKeys(""));
            // dataVersion stays in the plain config store; every other config key moves to the
            // encrypted preferences.
            remainingKeys.remove("dataVersion");

            moveKeys(oldConfigDao, preferencesDao, "", remainingKeys);

            // Move all other partitions.
            movePartition(oldCookieDao, cookieDao, "");
            movePartition(oldUserDao, userDao, "");
            movePartition(oldKeyDao, keyDao, "");
            movePartition(oldKeyGrantDao, keyGrantDao, "");
            movePartition(oldPushPackageDao, pushPackageDao, "");

            // Grants and keys are stored in the owner section.
            for (User user : userDao.getAll("")) {
                movePartition(oldKeyDao, keyDao, user.getMobileId());
                movePartition(oldKeyGrantDao, keyGrantDao, user.getId());
            }
        }

        // Remove existing cookies.
        if (version < 4) {
            // Cookies are dropped even if the step above has just moved them.
            cookieDao.deletePartition("");
        }
    }

    /**
     * Moves multiple keys into a different store
     *
     * @param from The source store.
     * @param to The target store.
     * @param partition The partition to move.
     * @param keys The keys to move.
     */
    private <T> void moveKeys(Dao<T> from, Dao<T> to, String partition, Set<String> keys) {
        // A null key set moves nothing.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            // Save comes before delete, so a failure between them leaves the item in both stores
            // instead of in neither.
            to.save(partition, key, from.get(partition, key));
            from.delete(partition, key);
        }
    }

    /**
     * Moves an entire partition between data access objects.
     *
     * @param from The source store.
     * @param to The target store.
     * @param partition The partition to move.
     */
    private <T> void movePartition(Dao<T> from, Dao<T> to, String partition) {
        moveKeys(from, to, partition, from.getAllKeys(partition));
        // Clears the source partition once its keys have been copied.
        from.deletePartition(partition);
    }

    @Override
    public Dao<String> getCookieDao() {
        return cookieDao;
    }

    @Override
    public Dao<User> getUserDao() {
        return userDao;
    }

    @Override
    public Dao<CryptArtifacts> getKeyDao() {
        return keyDao;
    }

    @Override
    public Dao<Grant> getKeyGrantDao() {
        return keyGrantDao;
    }

    @Override
    public Dao<String> getPreferencesDao() {
        return preferencesDao;
    }

    @Override
    public Dao<String> getUserSettingsDao() {
        return userSettingsDao;
    }

    @Override
    public Dao<PushPackage.List> getPushPackageDao() {
        return pushPackageDao;
    }

    @Override
    public Dao<Auth0Data> getAuth0Dao() {
        return auth0Dao;
    }
}
