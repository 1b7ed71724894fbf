/*
 * Tests the storage layer: DataContext's user and key DAOs built through
 * TapkeyServiceFactoryBuilder, EncryptedPreferencesDao on its own, and the migration that runs
 * when a factory is built over plain preference stores. Every DAO call takes a partition first and
 * a key second. The app's shared_prefs files are read directly to check what reaches disk. New
 * factories are built over the same Application to check what persists between instances.
 */
package net.dalsalix.mc.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.dalsalix.mc.AndroidTapkeyServiceFactory;
import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.rest.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataContextTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static User user(String id, String mobileId) {
        // Builds a User by parsing JSON with the shared Gson instance, with ipId fixed to "ip".
        return GsonUtils.getInstance().fromJson("{\"id\":\"" + id + "\",\"ipId\":\"ip\",\"mobileId\":\"" + mobileId + "\"}", User.class);
    }

    private static CryptArtifacts key(String id, String lockId) {
        CryptArtifacts ca = new CryptArtifacts();
        ca.setId(id);
        ca.setLockId(lockId);
        // The symmetric key bytes are {7, 7}, and they are compared again after reading back.
        ca.setKey(new SymmetricKey(new byte[]{1, 2}, HashAlgorithm.Cmac2_8, SymmetricCipherAlgorithm.Aes, new byte[]{7, 7}));
        return ca;
    }

    private File[] prefsFiles() {
        // Lists every shared-preferences XML file of the test app, whichever store wrote it.
        return new File(app.getDataDir(), "shared_prefs").listFiles();
    }

    @Test
    public void encryptedDaosKeepUsersAndKeysPerPartition() throws Exception {
        DataContext data = new TapkeyServiceFactoryBuilder().build(app).getDataContext();
        // The user goes in the empty partition and the key in the partition named by the user's
        // mobile id. The ids carry "secret" so the file scan below can spot them in clear text.
        data.getUserDao().save("", "u-secret", user("u-secret", "m1"));
        data.getKeyDao().save("m1", "k1", key("k1", "lock-secret"));

        // a second context reads the stores back, not the first one's cache
        DataContext fresh = new TapkeyServiceFactoryBuilder().build(app).getDataContext();
        assertEquals("m1", fresh.getUserDao().get("", "u-secret").getMobileId());
        CryptArtifacts read = fresh.getKeyDao().get("m1", "k1");
        assertEquals("lock-secret", read.getLockId());
        assertEquals(HashAlgorithm.Cmac2_8, read.getKey().getHashAlgorithm());
        assertArrayEquals(new byte[]{7, 7}, read.getKey().getKey());
        // Partitions are separate, so the same key id under m2 is absent.
        assertNull(fresh.getKeyDao().get("m2", "k1"));
        assertEquals(Set.of("k1"), fresh.getKeyDao().getAllKeys("m1"));
        assertEquals(1, fresh.getUserDao().getAll("").size());
        for (File f : prefsFiles()) {
            // No preferences file may contain "secret" in its raw bytes, so neither the user id
            // nor the lock id is written in clear text.
            assertFalse(f.getName(), new String(Files.readAllBytes(f.toPath())).contains("secret"));
        }

        fresh.getKeyDao().delete("m1", "k1");
        assertNull(fresh.getKeyDao().get("m1", "k1"));
        // deletePartition empties the partition, and a newly built context confirms the deletion
        // persisted.
        fresh.getUserDao().deletePartition("");
        assertEquals(List.of(), fresh.getUserDao().getAll(""));
        assertNull(new TapkeyServiceFactoryBuilder().build(app).getDataContext().getUserDao().get("", "u-secret"));
    }

    @Test
    public void anEncryptedValueIsBoundToItsKeyAndPassword() {
        Dao<String> dao = new EncryptedPreferencesDao<>(app, "t", String.class, "pw");
        dao.save("p", "a", "A");
        dao.save("p", "b", "B");
        File[] files = prefsFiles();
        // A single EncryptedPreferencesDao writes exactly one preferences file, which lets its
        // name be recovered for raw access.
        assertEquals(1, files.length);
        SharedPreferences prefs = app.getSharedPreferences(files[0].getName().replace(".xml", ""), Context.MODE_PRIVATE);
        Map<String, ?> raw = prefs.getAll();
        assertEquals(2, raw.size());
        String[] names = raw.keySet().toArray(new String[0]);
        // Swaps the two stored ciphertexts between their entries. Reading "a" must then throw, so
        // a ciphertext is not accepted under another entry's key.
        prefs.edit().putString(names[0], (String) raw.get(names[1])).putString(names[1], (String) raw.get(names[0])).commit();
        assertThrows(RuntimeException.class, () -> dao.get("p", "a"));
        // A DAO opened with another password returns null for existing data instead of a value.
        assertNull(new EncryptedPreferencesDao<>(app, "t", String.class, "other").get("p", "b"));
    }

    @Test
    public void startMigratesOldPlainStoresAndRefusesNewerData() {
        PlainPreferencesDao<String> config = new PlainPreferencesDao<>(app, "config", String.class);
        // Seeds plain stores with dataVersion 2, a test_mode flag, a user, a key in partition m1
        // and a cookie.
        config.save("", "dataVersion", "2");
        config.save("", "test_mode", "true");
        new PlainPreferencesDao<>(app, "user", User.class).save("", "u1", user("u1", "m1"));
        new PlainPreferencesDao<>(app, "key", CryptArtifacts.class).save("m1", "k1", key("k1", "l1"));
        new PlainPreferencesDao<>(app, "cookie", String.class).save("", "c", "cookie");

        // Building the factory runs the migration. test_mode moves into the preferences manager,
        // the user and key become readable through the DataContext DAOs, and the cookie is
        // dropped.
        AndroidTapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder().build(app);
        DataContext data = factory.getDataContext();
        assertTrue(factory.getPreferencesManager().isTestMode());
        assertEquals("m1", data.getUserDao().get("", "u1").getMobileId());
        assertEquals("l1", data.getKeyDao().get("m1", "k1").getLockId());
        assertEquals(Set.of(), data.getCookieDao().getAllKeys(""));
        // The plain user and key stores are left empty, and config keeps only dataVersion, now
        // "4".
        assertEquals(Set.of(), new PlainPreferencesDao<>(app, "user", User.class).getAllKeys(""));
        assertEquals(Set.of(), new PlainPreferencesDao<>(app, "key", CryptArtifacts.class).getAllKeys("m1"));
        assertEquals(Set.of("dataVersion"), config.getAllKeys(""));
        assertEquals("4", config.get("", "dataVersion"));

        config.save("", "dataVersion", "5");
        // A dataVersion of 5, higher than the 4 the migration writes, makes building the factory
        // throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> new TapkeyServiceFactoryBuilder().build(app));
    }
}
