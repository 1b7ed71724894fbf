/*
 * Checks how NfcUtils turns an NFC intent or a Tag into NDEF and ISO-DEP connections, following
 * the technologies the tag lists. A Type4LockTag offers both kinds of connection, a StubCard
 * offers only ISO-DEP, and a mock tag built with only technology 6 offers only NDEF, backed by the
 * platform's own NDEF handling. The tests also read the transport mode and tag id from an intent.
 */
package net.dalsalix.mc.utils;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.stubs.IsoDepTagShadow;
import net.dalsalix.stubs.StubCard;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IsoDepTagShadow.class)
public class NfcUtilsTest {
    private static final byte[] UID = hex("04A1B2C3D4E5F6");
    /**
     * An ISO 7816 SELECT command sent raw over ISO-DEP; only the status reply to it is checked.
     */
    private static final byte[] SELECT_NDEF_APP = hex("00 A4 04 00 07 D2 76 00 00 85 01 01");

    @Test
    public void ndefAndIsoDepConnectionsFromAnNfcIntent() throws IOException {
        Type4LockTag lock = new Type4LockTag(new StubLock(new byte[] {1, 2, 3, 4}, 32, 0), UID);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, lock.tag());

        NdefConnection ndef = NfcUtils.getNdefConnection(intent);
        // For the lock tag in the intent, the NDEF connection is a Type4NdefTagClient.
        assertTrue(ndef instanceof Type4NdefTagClient);
        // The cached message is available before connect, and reading after connect must return
        // the same bytes.
        byte[] cached = ndef.getCachedNdefMessage();
        ndef.connect();
        assertArrayEquals(cached, ndef.getNdefMessage());
        ndef.close();

        IsoDepConnection isoDep = NfcUtils.getIsoDepConnection(intent);
        isoDep.connect();
        // 90 00 is the ISO 7816 success status, so the lock tag accepts the SELECT.
        assertArrayEquals(hex("90 00"), isoDep.transceive(SELECT_NDEF_APP));
        // An NDEF-discovered intent maps to NFC_RW, and the tag id is the UID.
        assertEquals(TransportChannel.NFC_RW, NfcUtils.getTransportMode(intent));
        assertArrayEquals(UID, NfcUtils.getTagId(intent));
    }

    @Test
    public void connectionsFromATagFollowItsTechnologies() throws IOException {
        Tag card = new StubCard(UID).tag();
        // A StubCard tag lists ISO-DEP, so an IsoDep connection is made straight from the Tag,
        // without an intent.
        IsoDepConnection isoDep = NfcUtils.getIsoDepConnection(card);
        isoDep.connect();
        // 6A 82 is the ISO 7816 not-found status: the card does not answer the SELECT, and
        // NfcUtils gives it no NDEF connection.
        assertArrayEquals(hex("6A 82"), isoDep.transceive(SELECT_NDEF_APP));
        assertNull(NfcUtils.getNdefConnection(card));

        // Takes the lock tag's extras for technology 6, the entry that holds Ndef.EXTRA_NDEF_MSG,
        // to build a tag with only that technology.
        Bundle ndefExtras = new Type4LockTag(new StubLock(new byte[] {1, 2, 3, 4}, 32, 0), UID).tag().getTechExtras(6);
        Tag ndefOnly = Tag.createMockTag(UID, new int[] {6}, new Bundle[] {ndefExtras}, 2);
        // Without ISO-DEP in its list, the tag yields no IsoDep connection, but it still gets an
        // NDEF connection.
        assertNull(NfcUtils.getIsoDepConnection(ndefOnly));
        NdefConnection nativeNdef = NfcUtils.getNdefConnection(ndefOnly);
        // describe() begins with "Ndef(", then the lower-case hex of the tag id and a semicolon.
        assertTrue(nativeNdef.describe().startsWith("Ndef(04a1b2c3d4e5f6;"));
        // The cached message is the one already carried in the tag's extras.
        assertArrayEquals(ndefExtras.<android.nfc.NdefMessage>getParcelable(Ndef.EXTRA_NDEF_MSG).toByteArray(), nativeNdef.getCachedNdefMessage());
    }
}
