/*
 * Stands in for the Bluetooth LE radio of an electronic door lock (the lock itself is StubLock), on
 * Robolectric's Bluetooth shadows:
 * - advertise(rssi): the advertisement a scanning phone receives (flags, the 128-bit service UUID,
 *   manufacturer data 01|0x80-if-incomplete + the lock id or its tail), delivered to each running
 *   scan whose filters match it;
 * - the GATT server: the service with TX (phone writes) and RX (lock notifies, CCCD first);
 * - the BLE transport as the lock speaks it: hello control frames (version 2, the frame size and
 *   window it accepts), frames [payload][frame id|0x80 confirm][last id received|0x80 loss], ack
 *   frames 7F xx, a window of unconfirmed frames, resending on a loss report, and messages with a
 *   2-byte big-endian length. An empty message is answered with the lock's hello, every other whole
 *   message with StubLock.transceive. When that fails (the lock was taken away) the link drops.
 * Each connection's frames are handled on the radio's own thread, one at a time.
 * The test-facing knobs simulate the air: lost frames, a link dropped mid-message and an MTU request turned down.
 */
package net.dalsalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubBleLock {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NO_ID = 0x7f, FLAG = 0x80;

    public final String address;
    private final StubLock lock;
    private final UUID service, tx, rx;
    private final byte[] advertisedId;
    private final boolean completeId;
    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in lock radio");
        t.setDaemon(true);
        return t;
    });

    // what the lock announces in its hello, and the air
    private int maxFrame = 77, window = 16;
    private int loseIn, loseOut, dropAfter;
    private boolean refuseMtu;
    private final List<byte[]> framesIn = new ArrayList<>();
    private int connections;

    // one connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic rxChar;
    private int mtu, frameOut, phoneWindow, lastRx, lastTx, dataIn, dataOut, sinceConfirm;
    private ByteArrayOutputStream message;
    private int messageLength;
    private final List<byte[]> unconfirmed = new ArrayList<>();
    private final Deque<byte[]> waiting = new ArrayDeque<>();

    /**
     * A lock radio at {@code address} serving {@code serviceUuid}; it advertises the lock's id if it
     * has at most {@code advertisedIdBytes} bytes, else the id's tail of that size, marked incomplete.
     */
    public StubBleLock(StubLock lock, byte[] lockId, String address, String serviceUuid, int advertisedIdBytes) {
        this.lock = lock;
        this.address = address;
        service = UUID.fromString(serviceUuid);
        tx = withFragment(service, 3);
        rx = withFragment(service, 2);
        completeId = lockId.length <= advertisedIdBytes;
        advertisedId = Arrays.copyOfRange(lockId, Math.max(0, lockId.length - advertisedIdBytes), lockId.length);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private static UUID withFragment(UUID s, int fragment) {
        return new UUID(s.getMostSignificantBits() & ~0xffff00000000L | ((long) fragment << 32), s.getLeastSignificantBits());
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    // ------------------------------------------------------------------ knobs and inspection

    /** The largest frame and the window the lock announces in its hello (default 77 and 16). */
    public synchronized void setFrameLimits(int maxFrameSize, int windowFrames) {
        maxFrame = maxFrameSize;
        window = windowFrames;
    }

    /** The n-th data frame (from 1, per connection) from the phone, or to it, is lost on the air once. */
    public synchronized void loseFrame(boolean fromPhone, int n) {
        if (fromPhone) loseIn = n;
        else loseOut = n;
    }

    /** At the n-th data frame (from 1, per connection) from the phone the lock goes out of range: the link drops. */
    public synchronized void dropLinkAfter(int n) {
        dropAfter = n;
    }

    /** The lock's radio turns down the phone's MTU request; the link stays at 23. */
    public synchronized void refuseMtu() {
        refuseMtu = true;
    }

    /** Every frame the phone wrote, as received (lost ones included). */
    public synchronized List<byte[]> framesIn() {
        return new ArrayList<>(framesIn);
    }

    public synchronized int connections() {
        return connections;
    }

    // ------------------------------------------------------------------ advertising

    /** The advertisement (with the scan response) as the phone's scanner reads it. */
    public ScanResult advertisement(int rssi) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        ad.write(17);
        ad.write(0x07);
        ad.write(uuid.array(), 0, 16);
        ad.write(4 + advertisedId.length);
        ad.write(0xff);
        ad.write(0xff);
        ad.write(0xff);
        ad.write(completeId ? 0x01 : 0x81);
        ad.write(advertisedId, 0, advertisedId.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Sends one advertisement to every running scan that it passes (on the main thread); false if none took it. */
    public boolean advertise(int rssi) {
        if (lock.isRemoved()) return false;
        ScanResult result = advertisement(rssi);
        boolean heard = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter().getBluetoothLeScanner()).getActiveScans()) {
            ScanCallback cb = scan.scanCallback();
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter f : scan.scanFilters()) passes |= f.matches(result);
            if (cb != null && passes) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                heard = true;
            }
        }
        return heard;
    }

    // ------------------------------------------------------------------ GATT server

    /** A phone called connectGatt (on its thread): serve the service and take the link up. */
    private void connected(BluetoothGatt g) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic txc = new BluetoothGattCharacteristic(tx,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rxc = new BluetoothGattCharacteristic(rx,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rxc.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(txc);
        s.addCharacteristic(rxc);
        shadowOf(g).addDiscoverableService(s);
        BluetoothGattCallback orig = shadowOf(g).getGattCallback();
        synchronized (this) {
            connections++;
            gatt = g;
            phone = orig;
            rxChar = rxc;
            mtu = 23;
            reset();
        }
        shadowOf(g).setGattCallback(new Relay(orig) {
            @Override
            public void onMtuChanged(BluetoothGatt gt, int m, int status) {
                boolean refused;
                synchronized (StubBleLock.this) {
                    refused = refuseMtu;
                    if (!refused) mtu = m;
                }
                super.onMtuChanged(gt, refused ? 23 : m, refused ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(tx)) {
                    byte[] frame = c.getValue().clone();
                    radio.execute(() -> received(gt, frame));
                }
                super.onCharacteristicWrite(gt, c, status);
            }
        });
        g.connect();
    }

    private void reset() {
        lastRx = lastTx = dataIn = dataOut = sinceConfirm = 0;
        phoneWindow = 16;
        frameOut = 20;
        message = null;
        unconfirmed.clear();
        waiting.clear();
    }

    // ------------------------------------------------------------------ transport (radio thread)

    private synchronized void received(BluetoothGatt g, byte[] f) {
        if (g != gatt) return;
        framesIn.add(f);
        int n = f.length;
        if (n == 1 && f[0] == 1) { // disconnect command
            reset();
            return;
        }
        if (n < 2) return;
        if ((f[n - 1] & 0xff) == 0xff) {
            if (n >= 6 && f[0] == 1 && f[n - 2] != 0) hello(f);
            return;
        }
        int id = f[n - 2] & NO_ID, ack = f[n - 1] & 0xff;
        if (id != NO_ID && ++dataIn == loseIn) {
            loseIn = 0;
            return;
        }
        if (id != NO_ID && dataIn == dropAfter) {
            dropAfter = 0;
            gatt = null;
            g.disconnect();
            return;
        }
        confirmed(ack & NO_ID, (ack & FLAG) != 0);
        if (id == NO_ID) return;
        if (id == next(lastRx)) {
            lastRx = id;
            if ((f[n - 2] & FLAG) != 0) send(new byte[]{(byte) NO_ID, (byte) lastRx});
            collect(Arrays.copyOf(f, n - 2));
        } else if ((f[n - 2] & FLAG) != 0 || ahead(id)) {
            send(new byte[]{(byte) NO_ID, (byte) (lastRx | (ahead(id) ? FLAG : 0))});
        }
    }

    private boolean ahead(int id) {
        return id != lastRx && (id - lastRx + 127) % 127 < 64;
    }

    private static int next(int id) {
        return (id + 1) % 127;
    }

    private void hello(byte[] f) {
        reset();
        int accepts = (f[2] & 0xff) | (f[3] & 0xff) << 8;
        if (f.length >= 7) phoneWindow = Math.max(1, Math.min(63, f[4] & 0xff));
        frameOut = Math.min(Math.min(accepts, maxFrame), mtu - 3);
        send(new byte[]{1, 2, (byte) maxFrame, (byte) (maxFrame >> 8), (byte) window, 0, (byte) 0xff});
    }

    /** The phone confirmed every frame up to {@code id}; on a loss report the rest is sent again. */
    private void confirmed(int id, boolean loss) {
        for (int i = 0; i < unconfirmed.size(); i++) {
            byte[] fr = unconfirmed.get(i);
            if ((fr[fr.length - 2] & NO_ID) == id) {
                unconfirmed.subList(0, i + 1).clear();
                break;
            }
        }
        if (loss) {
            for (byte[] fr : unconfirmed) {
                fr[fr.length - 1] = (byte) lastRx;
                send(fr);
            }
        }
        while (!waiting.isEmpty() && unconfirmed.size() < phoneWindow) transmit(waiting.poll());
    }

    private void collect(byte[] payload) {
        int off = 0;
        if (message == null) {
            if (payload.length < 2) return;
            messageLength = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);
            message = new ByteArrayOutputStream();
            off = 2;
        }
        message.write(payload, off, payload.length - off);
        if (message.size() < messageLength) return;
        byte[] whole = Arrays.copyOf(message.toByteArray(), messageLength);
        message = null;
        byte[] answer;
        try {
            answer = whole.length == 0 ? lock.hello() : lock.transceive(whole);
        } catch (IOException e) {
            BluetoothGatt g = gatt;
            gatt = null;
            g.disconnect();
            return;
        }
        reply(answer);
    }

    /** Frames a whole message: length prefix, chunks, a confirmation request every half window and on the last. */
    private void reply(byte[] msg) {
        byte[] data = new byte[msg.length + 2];
        data[0] = (byte) (msg.length >> 8);
        data[1] = (byte) msg.length;
        System.arraycopy(msg, 0, data, 2, msg.length);
        int chunk = frameOut - 2;
        for (int off = 0; off < data.length; off += chunk) {
            int len = Math.min(chunk, data.length - off);
            byte[] fr = Arrays.copyOfRange(data, off, off + len + 2);
            lastTx = next(lastTx);
            boolean confirm = off + len == data.length || ++sinceConfirm >= phoneWindow / 2;
            if (confirm) sinceConfirm = 0;
            fr[len] = (byte) (lastTx | (confirm ? FLAG : 0));
            if (unconfirmed.size() < phoneWindow) transmit(fr);
            else waiting.add(fr);
        }
    }

    private void transmit(byte[] fr) {
        fr[fr.length - 1] = (byte) lastRx;
        unconfirmed.add(fr);
        if (++dataOut == loseOut) loseOut = 0;
        else send(fr);
    }

    /** A notification on RX, as the phone's GATT callback receives it. */
    private void send(byte[] frame) {
        if (gatt == null) return;
        rxChar.setValue(frame.clone());
        phone.onCharacteristicChanged(gatt, rxChar);
    }

    /** Passes every GATT callback on to the phone's. */
    private static class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback inner;

        Relay(BluetoothGattCallback inner) {
            this.inner = inner;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            inner.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            inner.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            inner.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            inner.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            inner.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int m, int status) {
            inner.onMtuChanged(g, m, status);
        }
    }
}
