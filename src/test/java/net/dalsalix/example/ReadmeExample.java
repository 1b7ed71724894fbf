package net.dalsalix.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import net.dalsalix.mc.AndroidTapkeyServiceFactory;
import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.BleLockManager;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.manager.idenitity.IdentityProvider;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.stubs.CloudServiceStub;
import net.dalsalix.stubs.StubBleLock;
import net.dalsalix.stubs.StubLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The README's example: what a host app does to open a lock over Bluetooth LE, from build() to the lock's
 * answer. The cloud service, the lock and its radio are the stand-ins from stubs/; Await idles the main
 * looper until a promise settles. Run alone with {@code mvn -B test -Dtest=ReadmeExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    private static final CancellationToken CT = CancellationTokens.None;
    private static final byte[] PHYSICAL_LOCK_ID = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60};
    private static final String PHYSICAL_LOCK_B64 = Base64.encodeToString(PHYSICAL_LOCK_ID, Base64.NO_WRAP);

    @Test
    public void signInFetchKeyFindLockAndOpenIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // --- stand-ins: the cloud service with user "ann", her grant to a lock, and that lock with its BLE radio
        CloudServiceStub cloud = new CloudServiceStub();
        String userId = cloud.addUser("example-idp", "ann", "ann's identity token");
        StubLock lock = new StubLock(PHYSICAL_LOCK_ID, 50, 0);
        String lockId = cloud.addLock(PHYSICAL_LOCK_ID, cloud.addOwner("Ann's house"));
        cloud.addGrant(userId, lockId, null);
        cloud.setKeyTrust(lockId, lock);
        StubBleLock radio = new StubBleLock(lock, PHYSICAL_LOCK_ID, "C0:FF:EE:00:00:01", app.getString(R.string.tk_ble_service_uuid), 16);
        bluetoothOnAndLocationAllowed(app);

        try {
            // 1. start the SDK against the service and do the app's part: cookies and an identity provider
            AndroidTapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder()
                    .setServiceBaseUri(cloud.getBaseUri())
                    .build(app);
            CookieHandler.setDefault(new CookieManager(factory.getCookieStore(), CookiePolicy.ACCEPT_ALL));
            factory.getIdentityProviderRegistration().registerIdentityProvider("example-idp", new AppIdentityProvider());

            // 2. sign the user in with the token the app's identity provider issued
            User user = Await.result(factory.getUserManager()
                    .authenticateAsync(new Identity("example-idp", "ann's identity token"), CT));
            System.out.println("user:   id=" + user.getId() + " name=" + user.getIpUserName() + " mobile=" + user.getMobileId());

            // 3. fetch the user's key for the lock
            CryptArtifacts key = Await.result(factory.getKeyManager()
                    .queryNewOrRenewCryptArtifactsAsync(user.getId(), user.getMobileId(), PHYSICAL_LOCK_B64, null, null, CT))
                    .getCryptArtifacts();
            System.out.println("key:    id=" + key.getId() + " lockId=" + key.getLockId() + " validBefore=" + key.getValidBefore());

            // 4. scan for locks nearby; the stand-in lock advertises once
            BleLockManager bleLockManager = factory.getBleLockManager();
            bleLockManager.startForegroundScan();
            shadowOf(Looper.getMainLooper()).idle();
            radio.advertise(-60);
            BleLock found = bleLockManager.getLocks().values().iterator().next();
            System.out.println("found:  address=" + found.getBluetoothAddress() + " lockId="
                    + Base64.encodeToString(found.getIncompleteLockId(), Base64.NO_WRAP) + " rssi=" + found.getRssi());

            // 5. open it: the trigger-lock command over Bluetooth LE
            CommandExecutionFacade facade = factory.getCommandExecutionFacade();
            CommandResult result = Await.result(bleLockManager.executeCommandAsync(
                    found.getBluetoothAddress(), key.getLockId(), connection -> facade.triggerLockAsync(connection, CT), CT));
            bleLockManager.stopForegroundScan();
            System.out.println("result: " + result.getCommandResultCode() + " lockTime=" + result.getLockTime()
                    + " opened=" + lock.getOpenedCount());

            assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
            assertEquals(1, lock.getOpenedCount());
        } finally {
            CookieHandler.setDefault(null);
            cloud.close();
        }
    }

    /** The app's identity provider: here the user's token never changes. */
    private static final class AppIdentityProvider implements IdentityProvider {
        @Override
        public Promise<Identity> refreshToken(User user, CancellationToken ct) {
            return Async.PromiseFromResult(new Identity(user.getIpId(), "ann's identity token"));
        }

        @Override
        public Promise<Void> logOutAsync(User user, CancellationToken ct) {
            return Async.PromiseFromResult(null);
        }
    }

    /** Stand-in device: a phone with Bluetooth LE, location allowed, Bluetooth switched on. */
    private static void bluetoothOnAndLocationAllowed(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }
}
