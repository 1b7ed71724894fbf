/*
 * Tests the user manager's sign-in, log-off and session renewal against TestCloud's stub server
 * and identity provider. Each test gets a fresh cloud and user manager from the field
 * initializers, and tearDown closes the cloud. A second sign-in replaces the first user. An
 * expired session is refreshed once and the request repeated, while a refused refresh logs the
 * user off. Log-off clears the user's local keys, grants, settings and cookies.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.ui.UserContextImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private final TestCloud cloud = new TestCloud();
    /**
     * This must come after the cloud field, because it takes the user manager from that cloud's
     * factory.
     */
    private final UserManager users = cloud.factory.getUserManager();

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    @Test
    public void authenticateRegistersMobileAndStoresUser() {
        String userId = cloud.addUser("ann");
        String ownerId = cloud.server.addOwner("Home", userId);

        User user = cloud.signIn("ann");

        assertEquals(userId, user.getId());
        assertNotNull(user.getSignInTime());
        assertTrue(cloud.server.hasMobile(user.getMobileId()));
        assertTrue(users.hasUsers());
        assertEquals(1, users.getUsers().size());
        assertEquals(user.getMobileId(), users.getFirstUser().getMobileId());
        assertEquals(ownerId, users.getFirstUser().getOwnerAccounts().get(0).getId());
        // The context combines the users with the preferences. Re-selecting the current user must
        // leave its owner id resolved to the user's owner.
        UserContextImpl context = new UserContextImpl(users, cloud.factory.getPreferencesManager());
        context.setCurrentUser(context.getCurrentUser());
        assertEquals(userId, context.getCurrentUser().getId());
        assertEquals(ownerId, context.getCurrentOwnerId());
    }

    @Test
    public void secondSignInLogsTheFirstUserOffBeforeSigningIn() {
        cloud.addUser("ann");
        cloud.addUser("bob");
        User ann = cloud.signIn("ann");

        // Signing in bob must leave only bob stored and remove ann's mobile from the server.
        User bob = cloud.signIn("bob");

        assertEquals(1, users.getUsers().size());
        assertEquals(bob.getId(), users.getFirstUser().getId());
        assertTrue(cloud.server.hasMobile(bob.getMobileId()));
        assertFalse(cloud.server.hasMobile(ann.getMobileId()));
    }

    @Test
    public void refusedTokenFailsWithTheServersErrorAndStoresNoUser() {
        cloud.addUser("ann");

        // The identity provider id is valid but the token is forged. The server's refusal code is
        // passed through, and no user is stored.
        Exception e = Await.failure(users.authenticateAsync(new Identity(TestCloud.IP_ID, "forged"), CancellationTokens.None));

        assertEquals("VerificationFailed", ((TkException) e).getErrorCode());
        assertFalse(users.hasUsers());
    }

    @Test
    public void expiredSessionIsRenewedThroughTheProviderAndTheRequestSentOnceMore() {
        String userId = cloud.addUser("ann");
        String ownerId = cloud.server.addOwner("Home", userId);
        String lockId = cloud.server.addLock(new byte[]{1, 2, 3}, ownerId);
        cloud.signIn("ann");
        // Expiring the sessions makes the next request fail as unauthorized, which triggers the
        // renewal path.
        cloud.server.expireSessions(null);

        List<Lock> locks = Await.result(cloud.factory.getOwnerManager().getLocksAsync(ownerId, CancellationTokens.None));

        assertEquals(lockId, locks.get(0).getId());
        assertEquals(1, cloud.idp.refreshes);
        // Two GETs of the same path and one refresh show that the first attempt was refused and
        // the request was sent once more after the refresh.
        assertEquals(2, cloud.server.count("GET", "Owners/" + ownerId + "/BoundLocks"));
    }

    @Test
    public void refusedTokenRefreshLogsTheUserOff() {
        String ownerId = cloud.server.addOwner("Home", cloud.addUser("ann"));
        cloud.signIn("ann");
        cloud.server.expireSessions(null);
        // With refresh refused, the request fails as unauthorized. The log-off that follows is
        // asynchronous, hence the wait, and the provider must see exactly one log-out.
        cloud.idp.refuseRefresh = true;

        Exception e = Await.failure(cloud.factory.getOwnerManager().getLocksAsync(ownerId, CancellationTokens.None));

        assertEquals("RestHandler.Unauthorized", ((TkException) e).getErrorCode());
        TestCloud.idleUntil(() -> !users.hasUsers());
        assertEquals(1, cloud.idp.logOuts);
    }

    @Test
    public void logOffDeletesMobileAndClearsKeysGrantsSettingsAndCookies() {
        String userId = cloud.addUser("ann");
        byte[] physicalLockId = {9, 8, 7, 6};
        cloud.lockForUser(userId, physicalLockId);
        User user = cloud.signIn("ann");
        String lockB64 = Base64.encodeToString(physicalLockId, Base64.NO_WRAP);
        KeyManager keys = cloud.factory.getKeyManager();
        String grantId = Await.result(keys.queryNewOrRenewCryptArtifactsAsync(userId, user.getMobileId(), lockB64, 0L,
                new Date(), CancellationTokens.None)).getCryptArtifacts().getGrantId();
        // The test waits until the grant is stored locally, so that log-off has a stored grant to
        // remove.
        TestCloud.idleUntil(() -> cloud.factory.getDataContext().getKeyGrantDao().get(userId, grantId) != null);
        UserSettings settings = cloud.factory.getUserSettings();
        // A user setting is saved so that its clearing can be checked after log-off.
        settings.getManagesLocksSetting().set(userId, Map.of("owner", true));

        Await.result(users.logOff(user, CancellationTokens.None));

        assertFalse(cloud.server.hasMobile(user.getMobileId()));
        assertFalse(users.hasUsers());
        assertNull(keys.getCryptArtifactsFromCache(user, lockB64));
        assertTrue(cloud.factory.getDataContext().getKeyGrantDao().getAll(userId).isEmpty());
        assertTrue(settings.getManagesLocksSetting().get(userId).isEmpty());
        assertTrue(cloud.factory.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void unsetUserSettingReadsAsItsOwnDefaultForEachUser() {
        UserSettings.UserSetting<Map<String, Boolean>> managesLocks = cloud.factory.getUserSettings().getManagesLocksSetting();
        // The map read for ann is changed before it is saved. Bob's still being empty shows that
        // the default handed out is not one shared instance.
        Map<String, Boolean> annsFlags = managesLocks.get("ann");
        annsFlags.put("owner", true);
        managesLocks.set("ann", annsFlags);

        assertTrue(managesLocks.get("bob").isEmpty());
    }
}
