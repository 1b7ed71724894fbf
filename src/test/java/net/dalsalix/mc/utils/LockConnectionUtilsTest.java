/*
 * Drives lock connections over an NFC tag from end to end. A Type4LockTag presents a StubLock as a
 * tag, IsoDepTagShadow is registered as a Robolectric shadow, and a TestCloud supplies the
 * signed-in user and the server side. One test triggers the lock through a TLCP connection built
 * on the tag's NDEF connection; the other waits for the tag to be lost.
 */
package net.dalsalix.mc.utils;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NfcAdapter;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.stubs.IsoDepTagShadow;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IsoDepTagShadow.class)
public class LockConnectionUtilsTest {
    private static final byte[] LOCK_ID = hex("0102030405060708");
    /**
     * A new cloud, lock and tag come with each test instance, and close() shuts the cloud down
     * after each test.
     */
    private final TestCloud cloud = new TestCloud();
    private final StubLock lock = new StubLock(LOCK_ID, 32, 0);
    private final Type4LockTag front = new Type4LockTag(lock, hex("04A1B2C3D4E5F6"));

    @After
    public void close() throws IOException {
        cloud.close();
    }

    /**
     * Builds the intent that an NDEF-discovered tap delivers, with the lock's tag as EXTRA_TAG;
     * each call makes a fresh intent for the same tag.
     */
    private Intent tap() {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, front.tag());
    }

    @Test
    public void triggerLockOverTheTlcpConnectionOfAnNfcTag() {
        String userId = cloud.addUser("ann");
        cloud.signIn("ann");
        // Grants ann the lock and ties the server's key trust to this lock, so the trigger below
        // can succeed.
        cloud.server.setKeyTrust(cloud.lockForUser(userId, LOCK_ID), lock);

        // The server clock from the same factory supplies the time for the session.
        TlcpConnection connection = LockConnectionUtils.getTlcpConnection(
                cloud.factory.getServerClock(), NfcUtils.getNdefConnection(tap()), TransportChannel.NFC_RW);
        CommandResult result = Await.result(cloud.factory.getCommandExecutionFacade().triggerLockAsync(connection, CancellationTokens.None));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        // An Ok result is not enough on its own: the lock must also count exactly one opening.
        assertEquals(1, lock.getOpenedCount());
    }

    @Test
    public void waitForTagLostOverNdefEndsWhenTheLockIsTakenAway() {
        Promise<Void> lost = cloud.factory.getCommandExecutionFacade().waitForTagLost(NfcUtils.getNdefConnection(tap()), CancellationTokens.None);
        // After 600 ms with the tag still present, the promise's result is still null.
        Await.pass(600);
        assertNull(lost.getResult());

        // Taking the tag away lets the wait end, and Await.result then yields null.
        front.takeAway();
        assertNull(Await.result(lost));
    }
}
