/*
 * Drives BleLockManager and the Bluetooth LE stack under Robolectric. setUp builds a LockRig,
 * takes the manager from the rig's factory, attaches a StubBleLock that advertises and answers
 * over GATT, and turns Bluetooth on by broadcast. Most tests scan, let the lock advertise, then
 * run a command through trigger(), which hands rig.facade.triggerLockAsync to executeCommandAsync,
 * and check the result and the lock's counters. The later tests read the frames the lock received
 * and inject lost frames, a dropped link and a refused MTU; the last one talks to TkBleTransport
 * directly through Air, whose incoming frames the test pushes by hand. Scans and broadcasts only
 * take effect once the main looper is idled, which the helpers do.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.mc.manager.LockRig.LOCK_B64;
import static net.dalsalix.mc.manager.LockRig.LOCK_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import net.dalsalix.mc.ble.AsyncBluetoothDevice;
import net.dalsalix.mc.ble.AsyncBluetoothDeviceImpl;
import net.dalsalix.mc.ble.AsyncIoConnection;
import net.dalsalix.mc.ble.BleAdvertisingUtils;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.utils.BleLockUtils;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.stubs.StubBleLock;
import net.dalsalix.stubs.StubLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** BleLockManager's jobs from build() to the stand-in lock over Bluetooth LE, and the transport's rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BleLockManagerTest {
    private static final CancellationToken CT = CancellationTokens.None;
    /**
     * The lock's Bluetooth address: getLocks() is keyed by it, and trigger calls pass it as the
     * address to find the lock by.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The adapter from the application's BluetoothManager. bluetooth() switches its shadow on and
     * off, and its LE scanner's shadow reports the active scans.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Rebuilt for each test in setUp, so no test sees another's scans, connections or counters.
     */
    private LockRig rig;
    private BleLockManager manager;
    private StubBleLock ble;

    @Before
    public void setUp() {
        rig = new LockRig(50, 0);
        manager = rig.cloud.factory.getBleLockManager();
        // The lock advertises under the same service UUID string the library takes from its
        // resources, with LOCK_ID as its id.
        ble = new StubBleLock(rig.lock, LOCK_ID, ADDRESS, app.getString(R.string.tk_ble_service_uuid), 16);
        // what a device with Bluetooth LE does when the user allows location and turns Bluetooth on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bluetooth is switched on by broadcast last, so the manager already sees an enabled
        // adapter before any test starts a scan.
        bluetooth(true);
    }

    @After
    public void tearDown() throws Exception {
        // @After runs after every test, pass or fail, so the rig is always closed.
        rig.close();
    }

    /**
     * Plays out a state change in the order Android uses: the TURNING broadcast, then the
     * adapter's enabled flag, then the final ON or OFF broadcast. A receiver that handles STATE_ON
     * or STATE_OFF therefore already finds isEnabled matching it.
     */
    private void bluetooth(boolean on) {
        broadcastBluetooth(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
        shadowOf(adapter).setEnabled(on);
        broadcastBluetooth(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void broadcastBluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling after each broadcast delivers it to receivers on the main looper before the next
        // step, so the TURNING broadcast is handled before the flag flips.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so scan starts and stops the manager posted to the main looper reach the shadow
     * scanner before its active scans are read; an empty list means no scan is running.
     */
    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    /**
     * Lead-in for the command tests: a foreground scan is started and applied, then the lock
     * advertises at -60 dBm. advertise reports whether the manager received the advertisement,
     * which the first test shows is false when no scan runs.
     */
    private void scanned() {
        manager.startForegroundScan();
        scans();
        assertTrue(ble.advertise(-60));
    }

    /**
     * Sends one trigger through executeCommandAsync. It finds the lock by address or, with a null
     * address, by the Base64 physical id, connects, and runs the facade call on the connection c.
     * The result is the CommandResult, or null when the lock reached is not the one asked for.
     */
    private Promise<CommandResult> trigger(String address, String physicalId) {
        return manager.executeCommandAsync(address, physicalId, c -> rig.facade.triggerLockAsync(c, CT), CT);
    }

    @Test
    public void scansFindTheAdvertisingLockUntilStopped() {
        List<Map<String, BleLock>> changes = new ArrayList<>();
        manager.getLocksChangedObservable().addObserver(changes::add);

        manager.startForegroundScan();
        // A foreground scan runs in low-latency mode; the background scan later runs in low-power
        // mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans().get(0).scanSettings().getScanMode());
        assertTrue(ble.advertise(-60));
        BleLock lock = manager.getLocks().get(ADDRESS);
        assertArrayEquals(LOCK_ID, lock.getIncompleteLockId());
        // Built with 16 as its last argument, the stub yields a complete id here, while the stub
        // built with 4 in findKeysForBleLocks yields an incomplete one.
        assertTrue(lock.isLockIdComplete());
        assertEquals(-60, lock.getRssi());
        // One advertisement gives exactly one change notification, and the map it carries already
        // holds the lock under its address.
        assertEquals(1, changes.size());
        assertTrue(changes.get(0).containsKey(ADDRESS));
        assertTrue(manager.isLockNearby(LOCK_B64));
        // With a signal threshold, a lock counts as nearby when its RSSI is at least that value:
        // the lock at -60 passes -60 but fails -59, one dBm stronger.
        assertTrue(manager.isLockNearby(LOCK_ID, -60));
        assertFalse(manager.isLockNearby(LOCK_ID, -59));
        assertFalse(manager.isLockNearby(Base64.encodeToString(new byte[]{0x10, 0x20}, Base64.NO_WRAP)));

        manager.stopForegroundScan();
        // Stopping removes the scan, and after that an advertisement no longer reaches the
        // manager.
        assertTrue(scans().isEmpty());
        assertFalse(ble.advertise(-60));

        manager.startBackgroundScan();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).scanSettings().getScanMode());
        assertTrue(ble.advertise(-50));
        // The background scan updates the known lock with the newer RSSI, -50.
        assertEquals(-50, manager.getLocks().get(ADDRESS).getRssi());
        manager.stopBackgroundScan();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void commandsRunOnTheLockFoundByAddressOrPhysicalIdAndOnlyOnTheLockAskedFor() {
        scanned();
        // Finding the lock by address and finding it by physical id alone (null address) both
        // reach it, and each trigger opens it once.
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        assertEquals(CommandResultCode.Ok, Await.result(trigger(null, LOCK_B64)).getCommandResultCode());
        assertEquals(2, rig.lock.getOpenedCount());

        String other = Base64.encodeToString(new byte[]{9, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60}, Base64.NO_WRAP);
        // Asked for another lock's id at this lock's address, the manager still connects, as the
        // third connection shows, but the result is null and the lock does not open.
        assertNull(Await.result(trigger(ADDRESS, other)));
        assertEquals(2, rig.lock.getOpenedCount());
        assertEquals(3, ble.connections());
    }

    @Test
    public void scanDataParsesPastAShortMakerStructureAndScansOfOneLockAreOne() {
        // Two manufacturer-specific structures, each with AD type 0xff. The first has length 3,
        // which covers only the type and two more bytes, so it has no data; the parser must step
        // past it by its length to the second, whose length 4 leaves the single data byte 7 after
        // those same two bytes.
        byte[] ad = {3, (byte) 0xff, 0x59, 0x00, 4, (byte) 0xff, 0x59, 0x00, 7};
        assertArrayEquals(new byte[]{7}, BleAdvertisingUtils.getManufacturerSpecificDataFromAdvertising(ad).iterator().next());

        BleLock a = new BleLock(ADDRESS, LOCK_ID, true, ADDRESS, "a", 1.5, 1, -60);
        BleLock b = new BleLock(ADDRESS, LOCK_ID, true, ADDRESS.toLowerCase(), null, 3, 2, -70);
        // Two locks with the same first address, lock id and completeness are one HashSet entry,
        // even though they differ in address case, name and the remaining numbers, so equals and
        // hashCode treat them as the same lock.
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void findKeysForBleLocksPicksTheKeysOfTheScannedLocks() {
        // Built with 4 as its last argument, the stub advertises an id that the manager marks
        // incomplete, as asserted below.
        ble = new StubBleLock(rig.lock, LOCK_ID, ADDRESS, app.getString(R.string.tk_ble_service_uuid), 4);
        // A second lock under another owner, shared with the user through a grant, so the user
        // ends up with cached keys for two locks.
        String elsewhere = rig.cloud.server.addLock(new byte[]{1, 2, 3, 4, 0x50, 0x61}, rig.cloud.server.addOwner("B"));
        rig.cloud.server.addGrant(rig.user.getId(), elsewhere, null);
        KeyManager keyManager = rig.cloud.factory.getKeyManager();
        // Fetching crypt artifacts for each id fills the local key cache that queryLocalKeysAsync
        // reads back.
        for (byte[] id : new byte[][]{LOCK_ID, {1, 2, 3, 4, 0x50, 0x61}}) {
            String b64 = Base64.encodeToString(id, Base64.NO_WRAP);
            Await.result(keyManager.queryNewOrRenewCryptArtifactsAsync(rig.user.getId(), rig.user.getMobileId(), b64, 0L, new Date(), CT));
        }
        List<CachedKeyInformation> keys = Await.result(keyManager.queryLocalKeysAsync(rig.user, false, CT));
        assertEquals(2, keys.size());

        scanned();
        assertFalse(manager.getLocks().get(ADDRESS).isLockIdComplete());
        // Of the two cached keys, only the scanned lock's is picked, even though the scan gave
        // only part of its id.
        List<CachedKeyInformation> found = BleLockUtils.findKeysForBleLocks(manager.getLocks().values(), keys);
        assertEquals(1, found.size());
        assertEquals(LOCK_B64, found.get(0).getGrant().getBoundLock().getPhysicalLockId());
    }

    @Test
    public void bluetoothTurnedOffStopsScanningUntilTurnedOnAgain() {
        // The Bluetooth broadcasts surface in the config manager as BluetoothState values.
        ConfigManager config = rig.cloud.factory.getConfigManager();
        List<BluetoothState> states = new ArrayList<>();
        config.observerBluetoothState().addObserver(states::add);
        manager.startForegroundScan();
        assertEquals(1, scans().size());

        // Switching Bluetooth off ends the running foreground scan.
        bluetooth(false);
        assertEquals(BluetoothState.BLUETOOTH_DISABLED, config.getBluetoothState());
        assertTrue(scans().isEmpty());
        try {
            // Starting a scan while Bluetooth is off throws TkException at once, with code
            // BLE_NOT_ENABLED, instead of returning.
            manager.startBackgroundScan();
            fail();
        } catch (TkException e) {
            assertEquals("BLE_NOT_ENABLED", e.getErrorCode());
        }

        bluetooth(true);
        assertEquals(BluetoothState.BLUETOOTH_ENABLED, config.getBluetoothState());
        // The observer saw DISABLED along the way and ENABLED last.
        assertEquals(BluetoothState.BLUETOOTH_ENABLED, states.get(states.size() - 1));
        assertTrue(states.contains(BluetoothState.BLUETOOTH_DISABLED));
        // No scan is started again here, yet the advertisement is received, so the foreground scan
        // that ran before comes back on its own when Bluetooth returns.
        assertTrue(ble.advertise(-60));
        assertTrue(manager.isLockNearby(LOCK_ID));
    }

    @Test
    public void locationModeAndNetworkChangesReachConfigManager() {
        ConfigManager config = rig.cloud.factory.getConfigManager();
        List<Boolean> location = new ArrayList<>();
        List<NetworkState> network = new ArrayList<>();
        config.observerLocationEnabled().addObserver(location::add);
        config.observeNetworkState().addObserver(network::add);

        // Location is switched off and then on, with an idle after each, so the observer sees
        // false before true.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, location.get(0));
        assertEquals(true, location.get(location.size() - 1));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An active Wi-Fi network that is disconnected, followed by a connectivity broadcast,
        // yields NO_CONNECTION.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(down);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Android's active network still says down while the changed one is already up (#1790)
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The active network stays disconnected, yet FAST_CONNECTION comes out last, so the state
        // follows the connected NetworkInfo carried in this broadcast's extra.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
        // A single idle delivers both queued broadcasts in the order they were sent, so the
        // second-last state comes from the connectivity broadcast and the last from the Wi-Fi one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkState.NO_CONNECTION, network.get(network.size() - 2));
        assertEquals(NetworkState.FAST_CONNECTION, network.get(network.size() - 1));
    }

    @Test
    public void aLockIdMatchesOnlyOnWholeBytes() {
        // another lock whose id 03 04 shows up in the hex of 10 20 30 40 50 60 only across byte boundaries
        StubBleLock other = new StubBleLock(new StubLock(new byte[]{3, 4}, 50, 0), new byte[]{3, 4}, "C0:FF:EE:00:00:02", app.getString(R.string.tk_ble_service_uuid), 16);
        manager.startForegroundScan();
        scans();
        assertTrue(other.advertise(-60));
        // Ids are compared as whole bytes, so seeing lock 03 04 does not make LOCK_ID nearby.
        assertFalse(manager.isLockNearby(LOCK_ID));
        // With no address, finding no lock by physical id fails the promise with
        // IllegalStateException, and the other lock is never connected to.
        assertTrue(Await.failure(trigger(null, LOCK_B64)) instanceof IllegalStateException);
        assertEquals(0, other.connections());
    }

    // ------------------------------------------------------------------ the transport's rules

    @Test
    public void messagesLongerThanAFrameCrossInSmallFramesAskingConfirmationEveryHalfWindow() {
        // Frames of at most 20 bytes with 4 as the second limit; the run check below treats 4 as a
        // window whose half is two frames.
        ble.setFrameLimits(20, 4);
        scanned();
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());

        int data = 0, acks = 0, unconfirmedRun = 0;
        // Sorts the frames the lock received as this test reads them. Two-byte frames starting
        // 0x7f are acknowledgements. Frames shorter than three bytes, frames whose second-last
        // byte has all seven low bits set, and frames whose last byte is 0xff are skipped.
        // Everything else counts as data.
        for (byte[] f : ble.framesIn()) {
            assertTrue(f.length <= 20);
            if (f.length == 2 && f[0] == 0x7f) acks++;
            if (f.length < 3 || (f[f.length - 2] & 0x7f) == 0x7f || (f[f.length - 1] & 0xff) == 0xff) continue;
            data++;
            // The high bit of a data frame's second-last byte asks for confirmation and resets the
            // run; without it the run grows, and it must never exceed two.
            unconfirmedRun = (f[f.length - 2] & 0x80) != 0 ? 0 : unconfirmedRun + 1;
            assertTrue("a confirmation is asked for every half window", unconfirmedRun <= 2);
        }
        // More than six data frames show that the messages were split across frames.
        assertTrue(data > 6);
        assertTrue("the lock's messages are acknowledged at once", acks >= 2);
    }

    @Test
    public void lostFramesAndMissingAcknowledgementsAreMadeGoodByResending() {
        ble.setFrameLimits(20, 16);
        scanned();
        ble.loseFrame(true, 1); // the phone's first message, one frame: no acknowledgement comes
        ble.loseFrame(false, 2); // a frame of the lock's hello: the phone reports the gap
        // Both losses in this first exchange are recovered, and the trigger still ends Ok.
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());

        ble.loseFrame(true, 3); // inside the phone's command: the lock reports the gap
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        assertEquals(2, rig.lock.getOpenedCount());
        // The value 65 appears once per trigger among the commands the lock received, so resent
        // frames do not make the lock run a command twice.
        assertEquals(2, rig.lock.commands().stream().filter(c -> c == 65).count());
    }

    @Test
    public void aLockThatDropsTheLinkMidMessageFailsTheCommandAndTheNextOneWorks() {
        ble.setFrameLimits(20, 16);
        scanned();
        ble.dropLinkAfter(3); // the second frame of the phone's command
        // A link lost in the middle of a command ends in a LockCommunicationError result rather
        // than a failed promise, and the lock never receives the whole command.
        assertEquals(CommandResultCode.LockCommunicationError, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        assertTrue(rig.lock.commands().isEmpty());

        // The next trigger connects afresh and opens the lock, the only opening counted.
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());
    }

    @Test
    public void aLockThatTurnsDownTheMtuRequestIsReachedInFramesOf20() {
        ble.refuseMtu();
        scanned();
        assertEquals(CommandResultCode.Ok, Await.result(trigger(ADDRESS, LOCK_B64)).getCommandResultCode());
        // With the larger MTU refused, every frame the lock received stays within 20 bytes.
        for (byte[] f : ble.framesIn()) assertTrue(f.length <= 20);
    }

    @Test
    public void gattCallsWorkAfterAConnectOrCallThatThrewAndOnADeviceAlreadyConnected() {
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        BluetoothDevice d = adapter.getRemoteDevice("C0:FF:EE:00:00:09");
        AsyncBluetoothDevice dev = AsyncBluetoothDeviceImpl.create(bm, d);
        shadowOf(d).setShouldThrowSecurityExceptions(true); // no BLUETOOTH_CONNECT yet
        // The platform's SecurityException comes back as the promise's failure instead of being
        // thrown by connectAsync, and the wrapper stays usable for the next connect.
        assertTrue(Await.failure(dev.connectAsync(app)) instanceof SecurityException);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The device is already listed as connected for GATT when connectAsync runs again.
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
        Await.result(dev.connectAsync(app));
        // The MTU result is the value requested, 80.
        assertEquals(Integer.valueOf(80), Await.result(dev.requestMtuAsync(80)));

        // A null characteristic fails the promise with NullPointerException, and the write after
        // it must still succeed.
        assertTrue(Await.failure(dev.writeCharacteristicAsync(null)) instanceof NullPointerException);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The characteristic is given a service before it is written.
        new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(c);
        Await.result(dev.writeCharacteristicAsync(c));
    }

    @Test
    public void theTransportAsksAgainOnAFrameNotAnsweringItsHelloAndSendsADuplexPayloadPastABufferedFrame() {
        Air air = new Air();
        // The transport runs over Air, whose frames are 20 bytes; 16 is passed as the transport's
        // second argument.
        TkBleTransport t = new TkBleTransport(air, 16);
        Promise<Void> connected = t.connectAsync(CT);
        // The connect promise is awaited only after both the lock's hello and its answer to the
        // phone's hello have been pushed in.
        air.in.invoke(new byte[]{1, 2, 20, 0, 16, (byte) 0x81, (byte) 0xff}); // the lock's own hello
        air.in.invoke(new byte[]{1, 2, 20, 0, 16, 0, (byte) 0xff}); // its answer to the phone's
        Await.result(connected);

        Promise<Void> sent = t.transmitAsync(new byte[]{5}, CT);
        // Await.pass(0) lets the transport write its frame before the test answers it.
        Await.pass(0);
        air.in.invoke(new byte[]{9, 1, 1}); // frame 1 of the lock's next message, confirming the phone's
        // transmitAsync completes once the lock's next frame confirms the message; no separate
        // acknowledgement frame is sent.
        Await.result(sent);
        Promise<byte[]> answer = t.transceiveAsync(new byte[]{6}, CT);
        Await.pass(0);
        // The last frame written starts with the payload byte 6.
        assertEquals(6, air.out.get(air.out.size() - 1)[0]);
        air.in.invoke(new byte[]{10, 2, 2});
        // The lock's reply frame completes transceiveAsync.
        Await.result(answer);
    }

    /** The radio link under the transport: what the phone writes, and the frames the test hands it. */
    private static class Air implements AsyncIoConnection {
        /**
         * Every frame the transport writes, in order.
         */
        final List<byte[]> out = new ArrayList<>();
        /**
         * The test pushes incoming frames through this subject's invoke, and they reach the
         * transport through getOnDataReceived.
         */
        final ObserverSubject<byte[]> in = new ObserverSubject<>();

        public Promise<Void> connectAsync(CancellationToken ct) {
            return Async.first();
        }

        public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
            out.add(data);
            return Async.first();
        }

        public Observable<Void> getOnConnectionLost() {
            // A new subject that nothing keeps, so the connection-lost event is never raised.
            return new ObserverSubject<Void>().getObservable();
        }

        public Observable<byte[]> getOnDataReceived() {
            return in.getObservable();
        }

        public Promise<Void> closeAsync() {
            return Async.first();
        }

        public int getMaxFrameSize() {
            // The link always reports 20-byte frames.
            return 20;
        }
    }
}
