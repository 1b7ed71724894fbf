/*
 * Checks the SDK's TLCP codecs against TlcpWire and StubLock, which read and write the same byte
 * format on their own. It covers messages and records, length-prefixed fields, responses,
 * commands, public state at several protocol versions, and crypt containers with each hash
 * algorithm. Each test either serializes with an SDK codec and parses with TlcpWire, or does the
 * reverse. Some tests feed hand-built bytes to reach an edge case such as a count or type of 128
 * and above. CodecUtils.Serialize and CodecUtils.deserialize are the entry points used for whole
 * byte arrays.
 */
package net.dalsalix.mc.tlcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.PublicStateCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.TlcpReader;
import net.dalsalix.mc.tlcp.codec.WrappedRecord;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.TlcpWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The SDK's TLCP codecs against the stand-in lock's own reading and writing of the same format. */
@RunWith(RobolectricTestRunner.class)
public class TlcpCodecTest {

    /**
     * A key reference built from length-prefixed and 32-bit fields, one of them written from null;
     * the crypt-container test looks keys up by comparing against these exact bytes.
     */
    private static final byte[] KEY_REF =
            new TlcpWire.Out().lp(new byte[]{1, 2}).u32(7).lp(null).u32(8).lp(new byte[]{9}).u32(10).bytes();

    @Test
    public void messageAndRecordReadBackWhatTheyWrite() throws Exception {
        TapkeyMessage sent = new TapkeyMessage(Arrays.asList(
                new TapkeyRecord(RecordType.Command, new byte[]{1, 0, 8}),
                new TapkeyRecord(RecordType.ControlEvent, 3, new byte[]{1, 1})));
        byte[] bytes = CodecUtils.Serialize(new TapkeyMessageCodec(), sent);

        // The lock side parses the SDK's bytes, and the record type travels as the enum's ordinal.
        List<TlcpWire.Rec> lockView = TlcpWire.readMessage(bytes);
        assertEquals(RecordType.Command.ordinal(), lockView.get(0).type);
        assertArrayEquals(new byte[]{1, 0, 8}, lockView.get(0).payload);

        // Reading back with the same codec must keep the second record's type, its relates-to
        // number 3 and its payload.
        TapkeyMessage back = (TapkeyMessage) CodecUtils.deserialize(bytes, new TapkeyMessageCodec());
        assertEquals(2, back.getRecords().size());
        assertEquals(RecordType.ControlEvent, back.getRecords().get(1).getRecordType());
        assertEquals(Integer.valueOf(3), back.getRecords().get(1).getRelatesToRecordNo());
        assertArrayEquals(new byte[]{1, 1}, back.getRecords().get(1).getPayload());
    }

    @Test
    public void listsAndByteLengthFieldsOf128AndMoreReadBack() throws Exception {
        // 130 records push the list count past 127, where a single signed byte would turn
        // negative; the count must still read back as 130.
        TapkeyRecord[] records = new TapkeyRecord[130];
        // Arrays.fill puts the same record object in every slot, which is enough for a count
        // check.
        Arrays.fill(records, new TapkeyRecord(RecordType.Command, new byte[]{1}));
        byte[] bytes = CodecUtils.Serialize(new TapkeyMessageCodec(), new TapkeyMessage(Arrays.asList(records)));
        assertEquals(130, ((TapkeyMessage) CodecUtils.deserialize(bytes, new TapkeyMessageCodec())).getRecords().size());

        byte[] field = new byte[201];
        // (byte) 200 is stored as -56, so the reader must take the length byte as unsigned 200 and
        // return the 200 bytes that follow it in the 201-byte buffer.
        field[0] = (byte) 200;
        assertEquals(200, new TlcpReader(new ByteArrayInputStream(field)).readByteLengthPrefixed().length);
    }

    @Test
    public void responsesWithoutDataDecodeAndUnknownTypesAreProtocolErrors() {
        // Response types 2, 5, 6 and 7 carry no extra data: each four-byte body decodes to
        // response code 5 and a null extra-data field.
        for (int type : new int[]{2, 5, 6, 7}) {
            Response r = (Response) CodecUtils.deserialize(new byte[]{1, 0, (byte) type, 5}, new ResponseCodec());
            assertEquals(5, r.getResponseCode());
            assertNull(r.getExtraData());
        }
        // Type 9 is not accepted, so decoding throws ProtocolException with protocol error 28.
        assertEquals(28, assertThrows(ProtocolException.class,
                () -> CodecUtils.deserialize(new byte[]{1, 0, 9, 0}, new ResponseCodec())).getProtocolError());
    }

    @Test
    public void commandCodecWritesWhatTheLockReads() throws Exception {
        // Each case gives the protocol version passed to CommandCodec, then the command code,
        // caller data and payload bytes that the lock is expected to read.
        assertCommand(new TriggerLockCommand(new byte[]{9}, 5), 50, 0x41, new byte[]{9}, new byte[]{1, 5});
        // With no caller data and no argument, this case uses protocol version 52, and the payload
        // shrinks to a single byte.
        assertCommand(new TriggerLockCommand(null, null), 52, 0x41, null, new byte[]{2});
        // 1000 is 0x03E8, so after the leading 0 byte it appears little-endian as e8 03, followed
        // by four zero bytes.
        assertCommand(new SetTimeCommand(null, new TkDateTime(1000)), 50, 5, null, new byte[]{0, (byte) 0xe8, 3, 0, 0, 0, 0});
        // The same command type yields a two-byte payload for (2, 5) and a one-byte payload for
        // (1, 1), so the payload's shape depends on its arguments.
        assertCommand(new ChangeAdminModeCommand(null, 2, 5), 50, 6, null, new byte[]{0x12, 5});
        assertCommand(new ChangeAdminModeCommand(null, 1, 1), 50, 6, null, new byte[]{1});
        // 0x1234 is written low byte first as 34 12, followed by 7 and the rest of the payload.
        assertCommand(new ExecuteCustomOwnerModeCommandCommand(null, 0x1234, 7, new byte[]{1}), 50, 13, null,
                new byte[]{3, 0x34, 0x12, 7, 0, 1, 0, 1});
    }

    /**
     * Serializes with the SDK codec, parses the result with TlcpWire, then compares each field;
     * assertArrayEquals passes when both arrays are null, which covers the cases without caller
     * data.
     */
    private static void assertCommand(Command command, int pv, int code, byte[] callerData, byte[] payload) throws Exception {
        TlcpWire.Cmd read = TlcpWire.readCommand(CodecUtils.Serialize(new CommandCodec(pv), command));
        assertEquals(code, read.code);
        assertArrayEquals(callerData, read.callerData);
        assertArrayEquals(payload, read.payload);
    }

    @Test
    public void publicStateReadsBackWhatTheLockWritesAtEachLayout() {
        StubLock lock = new StubLock(new byte[]{5, 6, 7}, 50, 1);
        lock.setBattery(370);
        lock.setRevocationListSerial(12);
        lock.setFirmware(77, "fw-x", 123456);
        // The hello bytes from a lock at protocol version 50 in lock mode 1 are decoded through
        // TapkeyMessageManager.
        PublicState s = hello(lock).getPublicState();
        assertArrayEquals(new byte[]{5, 6, 7}, s.getId());
        assertEquals(50, s.getProtocolVersion());
        assertEquals(1, s.getLockMode());
        assertEquals(Boolean.TRUE, s.isBound());
        assertEquals(Long.valueOf(12), s.getRevocationListSerialNumber());
        // Battery 370 is read as the value 3.70, so the raw number is divided by 100.
        assertEquals(3.70, s.getMeasurements().get(0).getValue(), 1e-9);
        assertEquals(Integer.valueOf(77), s.getManufacturerId());
        assertEquals("fw-x", s.getFwType());
        assertEquals(Long.valueOf(123456), s.getFwVersionInt());
        // The lock's clock and the decoded time can drift apart by as long as the round trip
        // takes, so 5000 ms of slack is allowed.
        assertTrue(Math.abs(s.getNow().toDate().getTime() - lock.now()) < 5000);

        // At protocol version 8 the lock mode still decodes, but the bound flag and the
        // manufacturer id come back null.
        lock.setProtocolVersion(8);
        s = hello(lock).getPublicState();
        assertEquals(1, s.getLockMode());
        assertNull(s.isBound());
        assertNull(s.getManufacturerId());
        // At version 31, a lock mode of 0 must read back as 0 rather than the 1 seen in the
        // earlier hellos.
        lock.setProtocolVersion(31);
        lock.setLockMode(0);
        assertEquals(0, hello(lock).getPublicState().getLockMode());
    }

    @Test
    public void measurementTypesFrom128OnAreKnown() {
        // A hand-built public state whose single measurement has type byte 128; as a signed byte
        // that is -128, so the type must be read unsigned to map to ShutdownLevel.
        byte[] state = new TlcpWire.Out().count(1).u8(0x02).lp(new byte[]{1}).u16(8).u48(0).u32(0).count(1).u8(128).u16(3).bytes();
        assertEquals(Measurement.MeasurementType.ShutdownLevel,
                new PublicStateCodec().decodeState(new ByteArrayInputStream(state)).getMeasurements().get(0).getMeasurementType());
    }

    private static Session hello(StubLock lock) {
        // The manager is built with null and -1, and every time in the ServerClockTime is the
        // current time; the session returned carries the decoded public state.
        return new TapkeyMessageManager(null, -1).processHelloMessage(new ServerClockTime(new Date(), new Date(), new Date()), lock.hello());
    }

    @Test
    public void cryptContainerReadsBackWhatItWritesWithEitherSignature() throws Exception {
        // Runs once for each HashAlgorithm value, each time with a fresh random 16-byte key under
        // the same key reference.
        for (HashAlgorithm hash : HashAlgorithm.values()) {
            SymmetricKey key = new SymmetricKey(KEY_REF, hash, SymmetricCipherAlgorithm.Aes, TlcpWire.random(16));
            // The store resolves only KEY_REF to the key; any other reference yields null.
            CertificateStore store = ref -> Arrays.equals(ref, KEY_REF) ? key : null;
            byte[] inner = TlcpWire.commandRecord(8, null);
            // The container is written and read by codecs at protocol version 50.
            byte[] container = CodecUtils.Serialize(new CryptContainerCodec(store, 50),
                    new WrappedRecord(true, true, KEY_REF, inner, null));

            WrappedRecord back = new CryptContainerCodec(store, 50).decodeContainer(new ByteArrayInputStream(container));
            assertArrayEquals(inner, back.getData());
            assertArrayEquals(KEY_REF, back.getKeyBlock());

            // Flipping the low bit of the byte 12 places from the end changes the container after
            // signing, so decoding must fail with protocol error 2; the lambda sees the change
            // because it reads the same array.
            container[container.length - 12] ^= 1;
            assertEquals(2, assertThrows(ProtocolException.class, () -> new CryptContainerCodec(store, 50)
                    .decodeContainer(new ByteArrayInputStream(container))).getProtocolError());
        }
    }
}
