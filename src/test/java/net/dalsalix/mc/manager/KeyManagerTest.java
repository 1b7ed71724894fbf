/*
 * Tests KeyManager against the TestCloud server under Robolectric: caching and renewal of crypt
 * artifacts, revocation-list refresh, push records, grant queries and the local key list. Each
 * test instance builds a fresh cloud with one user and one lock, and registers a trust hook that
 * collects every key the server issues for that lock into keysTrusted. It then signs in and
 * derives the artifact request path from the mobile id. Most tests go through query(), which
 * blocks on queryNewOrRenewCryptArtifactsAsync. They then check the result's cache flag, the
 * server's request counts per method and path, or the local DAOs. tearDown closes the cloud after
 * every test.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.webview.CachedKeyInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    /**
     * LOCK is the physical lock id the server knows; KeyManager methods take it as LOCK_B64, its
     * NO_WRAP Base64 form, so no line break can end up in ids or paths.
     */
    private static final byte[] LOCK = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final String LOCK_B64 = Base64.encodeToString(LOCK, Base64.NO_WRAP);
    /**
     * Revocation-list bytes the server serves for the lock; the tests only compare them byte for
     * byte.
     */
    private static final byte[] RCL = {0x52, 0x43, 0x4c};
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000); the tests shift dates and the
     * server clock by two of these.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Field initializers run in declaration order before the constructor body, so lockId can use
     * userId, and the key manager comes from the same cloud's factory.
     */
    private final TestCloud cloud = new TestCloud();
    private final KeyManager keys = cloud.factory.getKeyManager();
    private final String userId = cloud.addUser("ann");
    private final String lockId = cloud.lockForUser(userId, LOCK);
    /**
     * Filled by the trust hook set in the constructor, one entry per key the server issues for
     * lockId; the tests read its first entry and its size.
     */
    private final List<byte[]> keysTrusted = new ArrayList<>();
    private final User user;
    private final String requestPath;

    public KeyManagerTest() {
        // Registered before any query, so the very first issued key is already captured.
        cloud.server.setKeyTrust(lockId, (keyRef, key) -> keysTrusted.add(key));
        user = cloud.signIn("ann");
        // Only known after signIn, because it contains the mobile id; cloud.server.count matches
        // it as a literal path.
        requestPath = "Mobiles/" + user.getMobileId() + "/Keys/$/Request";
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /**
     * Blocks until KeyManager answers and cannot be cancelled; lockRcl may be null, and
     * referenceDate is the time the cached artifacts are judged against.
     */
    private QueryCryptArtifactsResult query(String lockB64, Long lockRcl, Date referenceDate) {
        return Await.result(keys.queryNewOrRenewCryptArtifactsAsync(userId, user.getMobileId(), lockB64, lockRcl,
                referenceDate, CancellationTokens.None));
    }

    @Test
    public void queryAsksOnceThenAnswersFromCacheUntilValidBeforeOrANewerRevocationList() {
        // The server now holds this list under serial 5, the serial the queries below report.
        cloud.server.setRevocationList(lockId, 5, RCL);

        // The first query must go to the server; the second, with the same serial and date, must
        // come from the cache.
        QueryCryptArtifactsResult first = query(LOCK_B64, 5L, new Date());
        QueryCryptArtifactsResult cached = query(LOCK_B64, 5L, new Date());

        assertFalse(first.isFromCache());
        assertEquals(LOCK_B64, first.getCryptArtifacts().getLockId());
        assertArrayEquals(keysTrusted.get(0), first.getCryptArtifacts().getKey().getKey());
        assertTrue(cached.isFromCache());
        // A single POST proves the second query never reached the server.
        assertEquals(1, cloud.server.count("POST", requestPath));
        // Reporting serial 4 instead of 5 makes KeyManager ask the server again (second POST), and
        // the stored artifacts then carry the server's list.
        assertFalse(query(LOCK_B64, 4L, new Date()).isFromCache());
        assertArrayEquals(RCL, keys.getCryptArtifactsForMobile(userId, user.getMobileId(), LOCK_B64).getRevocationList());
        // Back at serial 5 with the current date, the answer again comes from the cache without a
        // request.
        assertTrue(query(LOCK_B64, 5L, new Date()).isFromCache());
        // A reference date two days ahead forces a third POST, so cached artifacts are not valid
        // that far out.
        assertFalse(query(LOCK_B64, 5L, new Date(System.currentTimeMillis() + 2 * DAY)).isFromCache());
        // Three POSTs in all: the first query, the serial-4 query and the query two days ahead.
        assertEquals(3, cloud.server.count("POST", requestPath));
    }

    @Test
    public void artifactsPastValidBeforeOnTheServerClockAreDropped() {
        // Seeds the cache before the server clock is moved forward.
        query(LOCK_B64, 0L, new Date());
        cloud.server.setClockOffset(2 * DAY);

        // The config update is the only step between the clock change and the checks, so it is
        // what drops the artifacts.
        Await.result(cloud.factory.getConfigManager().updateConfigAsync(CancellationTokens.None));

        // The artifacts must be gone from both the manager and the key DAO.
        assertNull(keys.getCryptArtifactsForMobile(userId, user.getMobileId(), LOCK_B64));
        assertNull(cloud.factory.getDataContext().getKeyDao().get(user.getMobileId(), LOCK_B64));
    }

    @Test
    public void renewalKeepsTheKey() {
        // A null serial is passed in both queries.
        CryptArtifacts first = query(LOCK_B64, null, new Date()).getCryptArtifacts();

        QueryCryptArtifactsResult renewed = query(LOCK_B64, null, new Date());

        // With a null serial the second query is not answered from the cache, yet the renewal
        // returns the same id and key bytes.
        assertFalse(renewed.isFromCache());
        assertEquals(first.getId(), renewed.getCryptArtifacts().getId());
        assertArrayEquals(first.getKey().getKey(), renewed.getCryptArtifacts().getKey().getKey());
        // Exactly one key was issued, so the renewal did not make the server create a new key.
        assertEquals(1, keysTrusted.size());
    }

    @Test
    public void refreshRclStoresTheServersNewerList() {
        // Serial 0 seeds the cache below the serial set next.
        query(LOCK_B64, 0L, new Date());
        cloud.server.setRevocationList(lockId, 7, RCL);

        // Refreshes only the revocation list; the check reads the cached artifacts afterwards.
        Await.result(keys.refreshRclAsync(userId, user.getMobileId(), LOCK_B64, CancellationTokens.None));

        CryptArtifacts cached = keys.getCryptArtifactsForMobile(userId, user.getMobileId(), LOCK_B64);
        assertEquals(7, cached.getRclSerialNumber());
        assertArrayEquals(RCL, cached.getRevocationList());
    }

    @Test
    public void updatePushRecordsStoresTheLocksPushPackages() {
        byte[] record = {0x11, 0x22};
        // The server holds one record for the lock; after the update it must be the first stored
        // push package.
        cloud.server.addPushRecord(lockId, record);

        Await.result(keys.updatePushRecordsAsync(user.getMobileId(), LOCK_B64, CancellationTokens.None));

        assertArrayEquals(record, keys.getPushPackages(LOCK_B64).get(0).getRecord());
    }

    @Test
    public void queryKeyGrantCachesTheGrantAndNoContentDropsIt() {
        // The grant id comes from the artifacts issued for the user's grant.
        String grantId = query(LOCK_B64, 0L, new Date()).getCryptArtifacts().getGrantId();

        Grant grant = Await.result(keys.queryKeyGrantAsync(userId, grantId, true, CancellationTokens.None));
        assertEquals(lockId, grant.getBoundLockId());
        assertEquals(LOCK_B64, grant.getBoundLock().getPhysicalLockId());
        // After revocation the same query returns null and also removes the grant cached by the
        // earlier query.
        cloud.server.revokeGrant(grantId);

        assertNull(Await.result(keys.queryKeyGrantAsync(userId, grantId, true, CancellationTokens.None)));
        assertNull(cloud.factory.getDataContext().getKeyGrantDao().get(userId, grantId));
    }

    @Test
    public void queryLocalKeysFetchesAKeyWithoutGrantAgainAndItsNewGrant() {
        // A second lock whose owner account belongs to the user, so the key issued for it has no
        // grant id.
        byte[] ownLock = {4, 4, 4};
        String ownLockId = cloud.server.addLock(ownLock, cloud.server.addOwner("Own", userId));
        String ownLockB64 = Base64.encodeToString(ownLock, Base64.NO_WRAP);
        CryptArtifacts ownerKey = query(ownLockB64, 0L, new Date()).getCryptArtifacts();
        assertNull(ownerKey.getGrantId());
        // The grant is added only after the key was cached, so the cached key still lacks it.
        String grantId = cloud.server.addGrant(userId, ownLockId, null);

        // The local key list has one entry carrying the new grant, and one GET on the key's own
        // path shows the grantless key was fetched again.
        List<CachedKeyInformation> local = Await.result(keys.queryLocalKeysAsync(user, false, CancellationTokens.None));

        assertEquals(1, local.size());
        assertEquals(grantId, local.get(0).getGrant().getId());
        assertEquals(1, cloud.server.count("GET", "Mobiles/" + user.getMobileId() + "/Keys/" + ownerKey.getId()));
    }
}
