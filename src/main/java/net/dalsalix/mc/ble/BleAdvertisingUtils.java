/*
 * Lazily walks raw BLE advertising data as a sequence of length-type-value structures and yields
 * the payload of each manufacturer-specific structure (type 0xFF), without its two-byte company
 * identifier. Parsing happens only as the iterator is advanced: hasNext and next share a cached
 * lookahead, so each structure is read once. Other types and too-short manufacturer records are
 * skipped, and a zero length byte ends the walk.
 */
package net.dalsalix.mc.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BleAdvertisingUtils {
    /**
     * Each iterator() call wraps the array in a new buffer, so the Iterable can be traversed more
     * than once, each time from the start.
     */
    public static Iterable<byte[]> getManufacturerSpecificDataFromAdvertising(byte[] advertisingData) {
        return new Iterable<byte[]>() {
            @Override
            public Iterator<byte[]> iterator() {
                return new Iterator<byte[]>() {

                    private static final byte BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xff;

                    // The byte order only affects getShort, whose value is discarded.
                    private ByteBuffer buffer = ByteBuffer.wrap(advertisingData).order(ByteOrder.LITTLE_ENDIAN);
                    private byte[] next;
                    // Three-state cache: null means the lookahead has not run yet, true means next
                    // holds a pending payload, false means the data is exhausted.
                    private Boolean hasNext;

                    private boolean moveNext() {
                        // A final structure of exactly two bytes (length plus type) is never read,
                        // because the loop needs more than two bytes remaining.
                        while (this.buffer.remaining() > 2) {
                            byte length = this.buffer.get();

                            if (length == 0)
                                break;

                            byte type = this.buffer.get();
                            switch (type) {
                                case BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                                    // The length byte counts the type byte, so a usable record
                                    // needs type, two company-id bytes and at least one data byte:
                                    // four. Shorter ones are skipped by moving past their
                                    // remaining length-1 bytes.
                                    if (length < 4) {
                                        this.buffer.position(this.buffer.position() + length - 1);
                                        continue;
                                    }
                                    this.buffer.getShort();
                                    // For example, length 6 gives 1 type byte, 2 company-id bytes
                                    // and a 3-byte payload.
                                    byte[] data = new byte[length - 3];
                                    this.buffer.get(data);
                                    this.next = data;
                                    return true;
                                default:
                                    this.buffer.position(this.buffer.position() + length - 1);
                                    continue;
                            }
                        }
                        this.next = null;
                        return false;
                    }

                    @Override
                    public boolean hasNext() {
                        if (this.hasNext == null)
                            this.hasNext = this.moveNext();
                        return this.hasNext;
                    }

                    @Override
                    public byte[] next() {
                        // If hasNext was not called first, next runs the lookahead itself;
                        // clearing the cache afterwards makes the following call parse onward.
                        if (this.hasNext == null)
                            this.hasNext = this.moveNext();
                        if (!this.hasNext)
                            throw new NoSuchElementException();
                        byte[] value = this.next;
                        this.next = null;
                        this.hasNext = null;
                        return value;
                    }
                };
            }
        };
    }
}
