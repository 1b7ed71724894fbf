/*
 * Discovers locks from BLE scan results, caches them with expiry, and runs caller-supplied command
 * sequences against them over a TLCP connection. Scanner callbacks go to discoveredBleDevice,
 * which parses manufacturer-specific advertising data into a BleLock and stores it with its scan
 * result in expiringMap, keyed by Bluetooth address. getLocks, isLockNearby and
 * getDeviceIdsFromPhysicalLockId all read snapshots of that cache. executeCommandAsync looks up a
 * cached lock and builds a fresh transport that runs on a single dedicated thread. It spaces calls
 * to the same address through a per-address state in lockStatesByAddress, connects with retries,
 * performs the hello exchange and optionally checks the lock's id. It then runs the sequence and
 * always closes the link afterwards. The array overload fans one command out to several candidate
 * ids and reduces the results to one.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.dalsalix.mc.ble.BleAdvertisingUtils;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericScanResult;
import net.dalsalix.mc.ble.IBleScanner;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.ble.TkBtStream;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncDeStresser;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokenRegistration;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObservableAdapter;
import net.dalsalix.mc.utils.Tuple;

public class BleLockManagerImpl implements BleLockManager {

    /**
     * Mutable and public. It is also set through enableDebugLogging, and it gates both verbose
     * logging and the logging wrapper that getLockTransport puts on each connection.
     */
    public static boolean DEBUG = false;
    private static final String TAG = BleLockManagerImpl.class.getSimpleName();

    /**
     * These values are written into bits 32 to 47 of the service UUID's most significant half to
     * derive the characteristic UUIDs: C2P gives the tx characteristic and P2C gives the rx
     * characteristic.
     */
    private static final int CHARACTERISTIC_IDFRAGMENT_P2C = 2;
    private static final int CHARACTERISTIC_IDFRAGMENT_C2P = 3;

    /**
     * Lifetime in milliseconds of a cached lock, used when the preferences supply no cache time.
     */
    private static final int DefaultVisibilityMaxAge = 10 * 1000;

    /**
     * Serves both as the spacing handed to each per-address AsyncDeStresser and as the expiry of
     * lockStatesByAddress entries.
     */
    private static final int MIN_COMMAND_SEPARATION_TIME_MS = 250;
    /**
     * Time after a cancellation request before executeCommandAsync force-closes a connection that
     * is still open.
     */
    private static final int CANCELLATION_TIMEOUT_MS = 5000;

    private final ServerClock serverClock;

    /**
     * Single-threaded executor, so every transport built by getLockTransport runs its I/O on this
     * one max-priority thread, even when several locks are in use.
     */
    private final AsyncScheduler bleScheduler = AsyncSchedulers.fromExecutor(Executors.newSingleThreadExecutor( new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Tapkey BLE");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    }));

    private final String serviceUUID;
    private final String txCharacteristicUuid;
    private final String rxCharacteristicUuid;

    /**
     * Created lazily by getBleScanner. The creation is not synchronized.
     */
    private IBleScanner bleScanner;

    private final BleLockManagerHelper helper;
    private final ConfigManager configManager;

    /**
     * Cached holders keyed by Bluetooth address. Each put refreshes the entry, and
     * executeCommandAsync pins an entry while a command runs on it.
     */
    private final ExpiringMap<String, BleLockHolder> expiringMap;
    /**
     * Per-address call separators. Keeping one alive between commands lets consecutive commands to
     * the same lock share a separator.
     */
    private final ExpiringMap<String, BleLockState> lockStatesByAddress;

    public BleLockManagerImpl(
            ServerClock serverClock,
            PreferencesManager preferencesManager,
            BleLockManagerHelper helper,
            String serviceUUID,
            ConfigManager configManager) {

        this.serverClock = serverClock;

        this.helper = helper;
        this.configManager = configManager;

        // Seconds, or null when unset; it is converted to milliseconds below.
        Integer bleLockCacheTime = preferencesManager.getBleLockCacheTime();

        this.serviceUUID = serviceUUID;

        Tuple<Long, Long> uuidBits = getBitsFromUUIDString(this.serviceUUID);
        long serviceUuidMostSigBits = uuidBits.getValue1();
        long serviceUuidLeastSigBits = uuidBits.getValue2();

        // Clearing mask bits 32 to 47 empties the second group of the UUID string before the
        // fragment is ORed in. For example, service 12345678-9abc-def0-1111-222222222222 yields tx
        // 12345678-0003-def0-1111-222222222222 and rx 12345678-0002-def0-1111-222222222222.
        long clearedServiceUuidMostSigBits = serviceUuidMostSigBits & ~0xffff00000000L;
        long txCharUuidMostSigBits = clearedServiceUuidMostSigBits | (((long) CHARACTERISTIC_IDFRAGMENT_C2P) << 32);
        long rxCharUuidMostSigBits = clearedServiceUuidMostSigBits | (((long) CHARACTERISTIC_IDFRAGMENT_P2C) << 32);

        this.txCharacteristicUuid = toUUIDString(txCharUuidMostSigBits, serviceUuidLeastSigBits);
        this.rxCharacteristicUuid = toUUIDString(rxCharUuidMostSigBits, serviceUuidLeastSigBits);

        // For example, a preference of 30 gives 30000 ms. Without a preference the cache time is
        // 10000 ms.
        int maxAge = (bleLockCacheTime != null)
                ? bleLockCacheTime * 1000
                : DefaultVisibilityMaxAge;

        this.expiringMap = new ExpiringMap<>(maxAge);
        this.lockStatesByAddress = new ExpiringMap<>(MIN_COMMAND_SEPARATION_TIME_MS);
    }

    @Override
    public IBleScanner getBleScanner() {

        // The scanner reports every result to discoveredBleDevice, which is how the lock cache
        // gets filled.
        if (this.bleScanner == null) {

            this.bleScanner = this.helper.createScanner(
                    this.serviceUUID,
                    this::discoveredBleDevice);
        }

        return this.bleScanner;
    }

    @Override
    public void startForegroundScan() {
        if (DEBUG) Log.d(TAG, "start foreground scanning");

        // Only NO_BLE and BLUETOOTH_DISABLED throw. Other states fall through to the scanner
        // check, which only logs and returns when the scanner is missing or disabled.
        switch (this.configManager.getBluetoothState()) {
            case NO_BLE:
                throw new TkException(new TkErrorDescriptor("BLE_NOT_SUPPORTED","ble is not supported with this device", null));
            case BLUETOOTH_DISABLED:
                throw new TkException(new TkErrorDescriptor("BLE_NOT_ENABLED","ble is not enabled", null));
        }

        IBleScanner bleScanner = getBleScanner();

        if (bleScanner == null || !bleScanner.isEnabled()) {
            Log.e(TAG,"Can't start scanning. bluetooth adapter was null or not enabled");
            return;
        }

        bleScanner.startForegroundScan();
    }

    @Override
    public void startBackgroundScan() {
        if (DEBUG) Log.d(TAG, "start background scanning" );

        // Same state checks as startForegroundScan, which give the same exceptions.
        switch (this.configManager.getBluetoothState()) {
            case NO_BLE:
                throw new TkException(new TkErrorDescriptor("BLE_NOT_SUPPORTED","ble is not supported with this device", null));
            case BLUETOOTH_DISABLED:
                throw new TkException(new TkErrorDescriptor("BLE_NOT_ENABLED","ble is not enabled", null));
        }

        IBleScanner bleScanner = getBleScanner();

        if (bleScanner == null || !bleScanner.isEnabled()) {
            Log.e(TAG,"Can't start scanning. bluetooth adapter was null or not enabled");
            return;
        }

        bleScanner.startBackgroundScan();
    }

    @Override
    public void stopForegroundScan() {
        if (DEBUG) Log.d(TAG, "stop scanning" );

        // No Bluetooth state check here. getBleScanner may even create a scanner just so that it
        // can be stopped.
        IBleScanner btAdapter = getBleScanner();

        if (btAdapter == null) {
            Log.e(TAG,"Can't stop scanning. bluetooth adapter was null");
            return;
        }

        btAdapter.stopForegroundScan();
    }

    @Override
    public void stopBackgroundScan() {
        if (DEBUG) Log.d(TAG, "stop scanning" );

        // Mirrors stopForegroundScan for the background scan.
        IBleScanner btAdapter = getBleScanner();

        if (btAdapter == null) {
            Log.e(TAG,"Can't stop scanning. bluetooth adapter was null");
            return;
        }

        btAdapter.stopBackgroundScan();
    }

    /**
     * Every exception is logged at info level and swallowed, so one malformed advertisement cannot
     * break the scanner's callback path.
     */
    private void discoveredBleDevice(GenericScanResult scanResult) {
        try {
            String bluetoothAddress = scanResult.getAddress();
            int rssi = scanResult.getRssi();

            byte[][] advertisedData = null;
            byte[] advertisingData = scanResult.getAdvertisingData();

            // Determine whether the discovered device is a Lock
            if (advertisingData == null) {
                return;
            }

            // The first manufacturer-specific block that getTapkeyLockData accepts wins, and any
            // later blocks are ignored.
            for (byte[] curMsd : BleAdvertisingUtils.getManufacturerSpecificDataFromAdvertising(scanResult.getAdvertisingData())) {
                advertisedData = getTapkeyLockData(curMsd);
                if (advertisedData != null) {
                    break;
                }
            }

            if (advertisedData == null) {
                if (DEBUG) {
                    Log.d(TAG, "Discovered Device was not a TapkeyLock!");
                }
                return; // not a lock
            }


            // Index 0 holds the single flags byte and index 1 holds the id fragment, as built by
            // getTapkeyLockData.
            byte[] lockIdFragment = advertisedData[1];
            boolean isCompleteLockId = isLockIdComplete(advertisedData[0]);

            if (DEBUG) {
                Log.d(TAG, "Discovered Tapkey device with (possibly incomplete) lockId: " + CodecUtils.toHex(lockIdFragment) + ", RSSI:" + rssi);
            }

            // The Bluetooth address is passed in three positions. The timestamp is the local wall
            // clock at discovery, and the RSSI is taken from this single scan result.
            BleLock bleLock = new BleLock(
                    bluetoothAddress,
                    lockIdFragment,
                    isCompleteLockId,
                    bluetoothAddress,
                    bluetoothAddress,
                    0.0,
                    System.currentTimeMillis(),
                    rssi);

            // A later advertisement from the same address replaces the holder, which refreshes
            // both its RSSI and its expiry.
            this.expiringMap.put(
                    bluetoothAddress,
                    new BleLockHolder(scanResult, bleLock));

        }
        catch (Exception e) {
            Log.i(TAG,"Couldn't handle BLE advertising.", e);
        }
    }

    /**
     * Returns null unless the low seven bits of the first byte equal 0x01. For example, 0x81 and
     * 0x01 are accepted while 0x02 is rejected. An empty array makes get throw
     * BufferUnderflowException, which discoveredBleDevice catches.
     */
    private byte[][] getTapkeyLockData(byte[] advertisedData) {
        byte[][] advertisedDataParts = new byte[2][];

        ByteBuffer advertisedDataBuffer = ByteBuffer.wrap(advertisedData);

        byte additionalDataFlags = advertisedDataBuffer.get();
        byte additionalDataContentType = (byte) (additionalDataFlags & 0x7F);

        if (additionalDataContentType != 0x01) {
            return null;
        }

        // Store additionalData Flags
        advertisedDataParts[0] = new byte[] { additionalDataFlags };

        // Store additionalData Content
        byte[] additionalDataContent = new byte[advertisedDataBuffer.remaining()];
        // The fragment is everything after the flags byte and may be empty. An empty fragment
        // matches every id in the suffix comparisons below.
        advertisedDataBuffer.get(additionalDataContent);

        advertisedDataParts[1] = additionalDataContent;

        return advertisedDataParts;
    }

    /**
     * For example, flags 0x01 give true (complete) and 0x81 give false. getTapkeyLockData always
     * supplies exactly one byte, so the exception is not reached from discoveredBleDevice.
     */
    private boolean isLockIdComplete(byte[] additionalDataFlags) {
        if (additionalDataFlags == null || additionalDataFlags.length == 0) {
            throw new IllegalArgumentException();
        }

        // A set high bit in the flags byte marks an incomplete lock id.
        return ((additionalDataFlags[0] & 0x80) == 0);
    }

    @Override
    public Map<String, BleLock> getLocks() {
        // Returns a fresh snapshot map, so callers never change the cache through it.
        return BleLockManagerImpl.getLocks(this.expiringMap.asMap());
    }

    private static Map<String, BleLock> getLocks(Map<String, BleLockHolder> holders) {
        Map<String, BleLock> ret = new HashMap<>();

        for (Map.Entry<String, BleLockHolder> holderEntry : holders.entrySet()) {
            ret.put(holderEntry.getKey(), holderEntry.getValue().getBleLock());
        }

        return ret;
    }

    /**
     * lockId is Base64. A lock matches when the hex of the full id ends with the hex of the
     * advertised fragment and its RSSI is at least minRssi. An empty fragment matches
     * every id.
     */
    @Override
    public boolean isLockNearby(String lockId, int minRssi) {
        if (lockId == null) {
            return false;
        }

        // android.util.Base64 throws IllegalArgumentException on malformed input, so a bad string
        // fails here rather than returning false.
        byte[] bytes = Base64.decode(lockId, Base64.DEFAULT);
        return isLockNearby(bytes, minRssi);
    }

    @Override
    public boolean isLockNearby(byte[] lockId, int minRssi) {
        if (lockId == null) {
            return false;
        }

        // Suffix match on hex text. For example, an id of bytes 01 02 03 04 matches a cached
        // fragment 03 04 but not 02 03.
        String physicalLockIdHex = CodecUtils.toHex(lockId);

        Map<String, BleLock> locks = getLocks();
        for (BleLock bleLock : locks.values()) {
            String bleLockIdHex = CodecUtils.toHex(bleLock.getIncompleteLockId());
            // The first matching lock returns true. Only that lock's RSSI from its last cached
            // advertisement is compared.
            if (physicalLockIdHex.endsWith(bleLockIdHex) && bleLock.getRssi() >= minRssi) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLockNearby(String lockId) {
        // Integer.MIN_VALUE lets any RSSI pass, so only the id match counts.
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    @Override
    public boolean isLockNearby(byte[] lockId) {
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    @Override
    public Observable<Map<String, BleLock>> getLocksChangedObservable() {
        // Each cache change is turned into a new snapshot map wrapped in a Holder, so observers
        // never see the live cache.
        return new ObservableAdapter<>(
                this.expiringMap.getObservable(),
                input -> new Holder<>(BleLockManagerImpl.getLocks(input)));
    }

    @Override
    public <TOut> Promise<TOut> executeCommandAsync(
            String lockDeviceId,
            String lockPhysicalId,
            Func1<TlcpConnection, Promise<TOut>, RuntimeException> commandSequence,
            CancellationToken ct) {

        // A physical id resolves the device id only when exactly one cached lock matches. With
        // zero or several matches, lockDeviceId stays null.
        if (lockDeviceId == null
                && lockPhysicalId != null) {

            String[] deviceIds = getDeviceIdsFromPhysicalLockId(lockPhysicalId);
            if (deviceIds.length == 1) {
                lockDeviceId = deviceIds[0];
            }
        }

        // Effectively final copy for the lambdas, needed because lockDeviceId may be reassigned
        // above.
        String lockDeviceIdEffective = lockDeviceId;

        // A missing or expired entry fails through the returned promise, not by throwing.
        BleLockHolder lockHolder = this.expiringMap.get(lockDeviceId);
        if (lockHolder == null) {
            return Async.PromiseFromException(new IllegalStateException("Bluetooth lock not found"));
        }

        String lockAddress = lockHolder.getBleLock().getBluetoothAddress();

        // A new transport stack is built for every command. It is never reused across calls.
        AsyncDataConnection spp = getLockTransport(lockHolder.getScanResult().getDevice());

        // Unlike the lookup failure above, this case throws synchronously to the caller.
        if (spp == null) {
            throw new IllegalStateException("lock not found");
        }

        // An existing state is reused, so back-to-back commands to one address share a separator.
        // The put below refreshes its expiry either way.
        BleLockState lockState = this.lockStatesByAddress.get(lockAddress);
        if (lockState == null) {

            AsyncDeStresser callSeparator = new AsyncDeStresser(
                    MIN_COMMAND_SEPARATION_TIME_MS, 0);

            lockState = new BleLockState(callSeparator);
        }

        this.lockStatesByAddress.put(lockAddress, lockState);

        // Mutable boxes shared between the lambdas below. The timestamp stays 0 until the
        // connection succeeds.
        Holder<Long> connStartTimestampHolder = new Holder<>(0L);
        // Null means close has not yet been started. Either the cancellation timer or the final
        // step sets it, and the other then skips its own close, so closeAsync is called once.
        Holder<Promise> promiseToWaitForDisconnectHolder = new Holder<Promise>();

        // The whole connect, exchange and close sequence runs through the per-address separator,
        // which was built with MIN_COMMAND_SEPARATION_TIME_MS.
        Promise<TOut> promise = lockState.getCallSeparator().runAsync(
                () -> {

                    return Async.firstAsync(
                            () -> {

                                // Keep the lock-holder and lock state from expiring during the operation.
                                this.expiringMap.fixItem(lockDeviceIdEffective);
                                this.lockStatesByAddress.fixItem(lockAddress);

                                // Doubled after each failed attempt and set to null on success.
                                // Null is the loop's signal to stop.
                                Holder<Integer> retryDelayHolder = new Holder<>(250);

                                int maxConnectionAttempts = 4;

                                // Attempts are numbered 0 to 3. A failure at attempts 0, 1 and 2
                                // leads to waits of 500, 1000 and 2000 ms, because the delay is
                                // doubled before the wait. A failure at attempt 3 rethrows.
                                return Async.forAsync(
                                        maxConnectionAttempts,
                                        (Integer currentAttempt) -> {

                                            return Async.firstAsync(
                                                    () -> spp.connectAsync(ct))

                                                    .continueOnUi((Void) -> {

                                                        Log.d(TAG, "connection succeeded on attempt " + currentAttempt);
                                                        retryDelayHolder.value = null;

                                                        return null;
                                                    })

                                                    .catchOnUi((Exception exc) -> {

                                                        // A requested cancellation is never retried. The
                                                        // error propagates immediately.
                                                        if (ct.isCancellationRequested()) {
                                                            throw exc;
                                                        }

                                                        if (currentAttempt < maxConnectionAttempts - 1) {

                                                            Log.i(TAG, "failed to establish BLE connection - retrying");
                                                            retryDelayHolder.value *= 2;
                                                            return null;
                                                        }
                                                        else {
                                                            Log.i(TAG, "failed to establish BLE connection - giving up");
                                                            throw exc;
                                                        }
                                                    })

                                                    .continueAsyncOnUi((Void) -> {

                                                        // After the catch handler has absorbed a failure,
                                                        // the value is non-null, so the loop waits and
                                                        // continues. On success it breaks.
                                                        if (retryDelayHolder.value == null) {
                                                            return Async.PromiseFromResult(LoopResult.Break);
                                                        }

                                                        return Async
                                                                .delayAsync(retryDelayHolder.value, ct)
                                                                .asConst(LoopResult.Continue);
                                                    });

                                        });
                            })

                            // from this point on we assume to be connected.
                            .continueOnUi((Void) -> {

                                // Marks the start of the measured communication time, which
                                // excludes the connect retries.
                                connStartTimestampHolder.value = System.currentTimeMillis();
                                return null;
                            })

                            .continueAsyncOnUi((Void) -> {

                                // A cancellation schedules a force close after
                                // CANCELLATION_TIMEOUT_MS. That close happens only if nothing has
                                // started closing the link by then.
                                CancellationTokenRegistration ctr = ct.register(() -> {

                                    // On cancellation, force close the connection if it
                                    // hasn't been closed after the timeout.
                                    AsyncSchedulers.current().postDelayed(
                                            () -> {
                                                if (promiseToWaitForDisconnectHolder.value == null) {

                                                    Log.i(TAG, "Cancellation timed out, so we force close the BLE connection.");
                                                    promiseToWaitForDisconnectHolder.value = spp.closeAsync();
                                                }
                                            }, CANCELLATION_TIMEOUT_MS);
                                });

                                // Sends an empty frame, then takes the next received buffer as the
                                // lock's hello message for processHelloMessage.
                                return Async.firstAsync(() -> spp.transmitAsync(new byte[0], ct))
                                        .continueAsyncOnUi((unused) -> {

                                            return spp.receiveAsync(ct);
                                        })

                                        .continueAsyncOnUi((byte[] buf) -> {

                                            // applyNoneClosing keeps the TLCP layer from closing
                                            // the BLE link. The real close happens in the final
                                            // step below. The value 598 is passed through
                                            // unchanged.
                                            TlcpMessageConnection msgSpp = ConnectionUtils.asTlcpMessageConnection(
                                                    applyNoneClosing(spp),
                                                    598
                                            );

                                            TlcpConnection tlcpConnection = new TlcpConnection(serverClock, msgSpp, TransportChannel.BLE);
                                            tlcpConnection.processHelloMessage(buf);

                                            // When a physical id was requested, the lock's own id
                                            // is Base64 encoded with NO_WRAP and compared to it. A
                                            // mismatch resolves null without running
                                            // commandSequence, and the array overload reads that
                                            // null as no result.
                                            if (lockPhysicalId != null) {

                                                String physicalLockIdBleEncoded = Base64.encodeToString(tlcpConnection.getSession().getPublicState().getId(), Base64.NO_WRAP);

                                                if (!lockPhysicalId.equals(physicalLockIdBleEncoded)) {
                                                    return Async.PromiseFromResult(null);
                                                }
                                            }

                                            return commandSequence.invoke(tlcpConnection);

                                        })

                                        .finallyOnUi(() -> {

                                            // Unregisters the cancellation callback once the
                                            // exchange ends, whether it succeeded or failed.
                                            ctr.close();
                                        });

                            })

                            .finallyAsyncOnUi(() -> {

                                // Unpins both cache entries first, so they can expire again after
                                // the command.
                                this.lockStatesByAddress.unfixItem(lockAddress);

                                this.expiringMap.unfixItem(lockDeviceIdEffective);

                                long timeMs = System.currentTimeMillis() - connStartTimestampHolder.value;
                                Log.d(TAG, "BLE communication sequence w/o connect took " + ((double) timeMs / 1000) + " ms.");

                                // Closes only if the cancellation timer has not done so. The
                                // overall promise then completes only after the disconnect.
                                if (promiseToWaitForDisconnectHolder.value == null) {

                                    promiseToWaitForDisconnectHolder.value = spp.closeAsync();
                                }

                                return promiseToWaitForDisconnectHolder.value;
                            });

                },
                ct);

        return promise;
    }

    /**
     * Builds the connection stack: an I/O adapter bound to the service and the derived tx and rx
     * characteristics, a TkBleTransport (34 is passed through unchanged), a TkBtStream, and a
     * switch onto bleScheduler. A null device yields null.
     */
    private AsyncDataConnection getLockTransport(GenericAsyncBluetoothDevice device) {

        if (device == null) {
            return null;
        }

        TkBleIoConnectionAdapter ioAdapter = new TkBleIoConnectionAdapter(
                device,
                serviceUUID,
                txCharacteristicUuid,
                rxCharacteristicUuid
        );

        TkBleTransport transport = new TkBleTransport(ioAdapter, 34);

        TkBtStream spp = new TkBtStream(transport);

        AsyncDataConnection connection = ConnectionUtils.switchScheduler(this.bleScheduler, spp);

        if (DEBUG) {
            connection = ConnectionUtils.applyLogging(connection);
        }

        return connection;
    }

    @Override
    public <TOut> Promise<TOut> executeCommandAsync(
            String[] lockDeviceIds,
            String lockPhysicalId,
            Func1<TlcpConnection, Promise<TOut>, RuntimeException> commandSequence,
            CancellationToken ct) {

        // Falls back to every cached lock whose fragment matches the physical id.
        if ((lockDeviceIds == null || lockDeviceIds.length == 0) && lockPhysicalId != null) {
            lockDeviceIds = getDeviceIdsFromPhysicalLockId(lockPhysicalId);
        }

        if (lockDeviceIds == null || lockDeviceIds.length == 0) {
            return Async.PromiseFromException(new IllegalStateException("at least one deviceId needed"));
        }

        // Colliding ids are only logged. Each of them is still tried below.
        if (lockDeviceIds.length != 1) {
            Log.i(TAG, "Lock ID collision. Found " + lockDeviceIds.length + " coliding IDs.");
        }

        List<Promise<TOut>> promiseList = new ArrayList<>(lockDeviceIds.length);

        // Each candidate runs its own command with the same token. Commands to different addresses
        // use different separators.
        for (String lockDeviceId : lockDeviceIds) {
            Promise<TOut> lockPromise = executeCommandAsync(lockDeviceId, lockPhysicalId, commandSequence, ct);
            promiseList.add(lockPromise);
        }

        // Waits for all candidates to settle. The first non-null result in id order wins.
        // Otherwise the first failure is rethrown, and otherwise the result is null. For example,
        // [null, failure, x] gives x, [null, failure] gives the failure, and [null, null] gives
        // null.
        return Async.whenAllWithAsyncResults(promiseList)
                .continueAsyncOnUi(allResults -> {

                    AsyncResult<? extends TOut> exception = null;
                    TOut result = null;

                    for (AsyncResult<? extends TOut> lockCommandResult : allResults) {
                        try {
                            TOut curResult = lockCommandResult.get();
                            if (curResult != null) {
                                if (result != null) {
                                    Log.e(TAG, "Multiple locks with same physicalLockId detected. Only returning the first positive result.");
                                    continue;
                                }
                                result = curResult;
                            }
                        }
                        catch (Exception exc) {
                            if (exception == null) {
                                exception = lockCommandResult;
                            }
                        }
                    }

                    if (result != null) {
                        return Async.PromiseFromResult(result);
                    }

                    if (exception != null) {
                        return Async.PromiseFromAsyncResult(exception);
                    }

                    return Async.PromiseFromResult(null);

        });
    }

    /**
     * Returns the device ids of every cached lock whose fragment hex ends the hex of the decoded
     * physical id; the array is empty when none match.
     */
    private String[] getDeviceIdsFromPhysicalLockId(String physicalLockId) {
        // The physical id is decoded only inside the loop. With an empty cache, malformed Base64
        // therefore yields an empty array instead of throwing.
        Map<String, BleLock> bleLocks = getLocks();

        ArrayList<String> deviceIds = new ArrayList<>();
        for (BleLock lock : bleLocks.values()) {
            String bleLockIdHex = CodecUtils.toHex(lock.getIncompleteLockId());
            String physicalLockIdHex = CodecUtils.toHex(Base64.decode(physicalLockId, Base64.DEFAULT));
            if (physicalLockIdHex.endsWith(bleLockIdHex)) {
                deviceIds.add(lock.getDeviceId());
            }
        }

        return deviceIds.toArray(new String[deviceIds.size()]);
    }

    /**
     * The wrapper's connect and close only flip a flag and never touch the underlying link. A
     * second connect fails with IOException, and so do transmit and receive before connect or
     * after close.
     */
    private static AsyncDataConnection applyNoneClosing(AsyncDataConnection spp) {

        return new AsyncDataConnection()
        {
            private boolean connected = false;

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {

                if (this.connected) {
                    return Async.PromiseFromException(new IOException("Already connected."));
                }

                this.connected = true;

                return Async.first();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] buffer, CancellationToken ct) {

                if (!this.connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }

                return spp.transmitAsync(buffer, ct);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {

                if (!this.connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }

                return spp.receiveAsync(ct);
            }

            @Override
            public Promise<Void> closeAsync() {

                this.connected = false;

                return Async.first();
            }
        };
    }

    /**
     * Affects every instance, because DEBUG is static.
     */
    public static void enableDebugLogging(boolean bVal) {

        DEBUG = bVal;
    }

    /**
     * Formats as 8-4-4-4-12 groups, taking each group from the low nibbles of the shifted halves.
     */
    private static String toUUIDString(long mostSig, long leastSig) {
        return (digits(mostSig >> 32, 8) + "-" + digits(mostSig >> 16, 4) + "-" +
                digits(mostSig, 4) + "-" + digits(leastSig >> 48, 4) + "-" + digits(leastSig, 12));
    }

    /**
     * Zero-pads by setting one bit above the wanted nibbles and then dropping the leading digit.
     * For example, val 0xabc with 4 digits gives hi 0x10000, hex text 10abc, and result 0abc.
     */
    private static String digits(long val, int digits) {
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    /**
     * Requires exactly five dash-separated groups. Each group is parsed as hex through
     * Long.decode, which throws NumberFormatException on non-hex text.
     */
    private static Tuple<Long, Long> getBitsFromUUIDString(String uuid) {

        String[] temp = uuid.split("-");

        if (temp.length != 5)
            throw new IllegalArgumentException("Invalid UUID string: "+uuid);

        for (int i = 0; i < 5; i++) {
            temp[i] = "0x" + temp[i];
        }

        long mostSigBits = Long.decode(temp[0]);
        mostSigBits <<= 16;
        mostSigBits |= Long.decode(temp[1]);
        mostSigBits <<= 16;
        mostSigBits |= Long.decode(temp[2]);

        long leastSigBits = Long.decode(temp[3]);
        leastSigBits <<= 48;
        leastSigBits |= Long.decode(temp[4]);

        return new Tuple<>(mostSigBits, leastSigBits);
    }

    /**
     * Keeps the scan result, whose device is needed to connect, alongside the public BleLock.
     * Equality and hash depend only on the BleLock.
     */
    private static class BleLockHolder {

        private final GenericScanResult scanResult;
        private final BleLock bleLock;

        public BleLockHolder(GenericScanResult scanResult, BleLock bleLock) {
            this.scanResult = scanResult;
            this.bleLock = bleLock;
        }


        public GenericScanResult getScanResult() {
            return scanResult;
        }


        public BleLock getBleLock() {
            return bleLock;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BleLockHolder)) return false;

            BleLockHolder that = (BleLockHolder) o;

            return bleLock != null ? bleLock.equals(that.bleLock) : that.bleLock == null;

        }


        @Override
        public int hashCode() {
            return bleLock != null ? bleLock.hashCode() : 0;
        }
    }

    /**
     * Per-address state stored in lockStatesByAddress. It currently holds only the separator that
     * spaces commands to that address.
     */
    private static class BleLockState {

        private final AsyncDeStresser callSeparator;

        public BleLockState(AsyncDeStresser callSeparator) {
            this.callSeparator = callSeparator;
        }

        public AsyncDeStresser getCallSeparator() {
            return callSeparator;
        }
    }
}
