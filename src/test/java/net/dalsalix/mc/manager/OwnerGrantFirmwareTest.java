/*
 * Tests the owner, card, firmware and pass-through managers against a TestCloud holding one user
 * who owns one bound lock. The field initializers set up that state, so every test starts on a
 * fresh cloud, which tearDown closes. Each test calls one manager and checks the result against
 * the stub server's records.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.Owner;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.stubs.CloudServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OwnerGrantFirmwareTest {

    private static final byte[] LOCK = {5, 6, 7};
    /**
     * Managers take and return the lock in this Base64 form, without line wraps, while the stub
     * server is given the raw bytes.
     */
    private static final String LOCK_B64 = Base64.encodeToString(LOCK, Base64.NO_WRAP);

    /**
     * Field initializers run in declaration order, and each one needs the id made by the one
     * before it. Sign-in comes last, after the owner and the lock exist on the server.
     */
    private final TestCloud cloud = new TestCloud();
    private final String userId = cloud.addUser("ann");
    private final String ownerId = cloud.server.addOwner("Home", userId);
    private final String lockId = cloud.server.addLock(LOCK, ownerId);
    private final User user = cloud.signIn("ann");

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    @Test
    public void ownerManagerListsTheOwnersLocksAndCreatesAnOwner() {
        OwnerManager owners = cloud.factory.getOwnerManager();

        List<Lock> locks = Await.result(owners.getLocksAsync(ownerId, CancellationTokens.None));
        Owner created = Await.result(owners.createOwner("Office", CancellationTokens.None));

        assertEquals(1, locks.size());
        assertEquals(lockId, locks.get(0).getId());
        assertEquals(LOCK_B64, locks.get(0).getPhysicalLockId());
        // The user is fetched again from the user manager and must now list the new owner account
        // among its owner accounts.
        User refreshed = Await.result(cloud.factory.getUserManager().getUserByIdAsync(userId, true, CancellationTokens.None));
        assertTrue(refreshed.getOwnerAccounts().stream().anyMatch(o -> o.getId().equals(created.getId())));
    }

    @Test
    public void grantManagerReadsAddsAndDeletesCardGrants() {
        byte[] cardUid = {0x04, 0x11, 0x22, 0x33};
        String cardId = cloud.server.bindCard(cardUid, ownerId, "Blue", 2);
        CardManager cards = cloud.factory.getCardManager();

        // Reading the freshly bound card yields the handle that both adding and deleting keys
        // require. The key to add names only the lock and leaves its other fields null.
        CardContent empty = Await.result(cards.readCardAsync(cardUid, CancellationTokens.None));
        Await.result(cards.addKeyAsync(empty.getCardHandle(), new CardAccessKey(lockId, null, null, null), CancellationTokens.None));
        CardContent withKey = Await.result(cards.readCardAsync(cardUid, CancellationTokens.None));
        CardAccessKey key = withKey.getAccessKeys().get(0);
        // Deletion uses the access key id from the second read, because the first read had no
        // keys. Afterwards the server must hold no grants for the card.
        Await.result(cards.deleteKeyAsync(empty.getCardHandle(), key.getAccessKeyId(), CancellationTokens.None));

        assertEquals(cardId, empty.getCardId());
        assertTrue(empty.getAccessKeys().isEmpty());
        assertEquals(lockId, key.getLockId());
        assertTrue(cloud.server.cardGrants(cardId).isEmpty());
    }

    @Test
    public void firmwareManagerGetsInfoAndThePackageForALock() {
        byte[] firmware = new byte[100];
        // Setting the last byte makes the byte-for-byte comparison below detect a truncated or
        // zero-filled download.
        firmware[99] = 1;
        // The assertions tie the 120 to the version code, the 100 to the compatible-from version
        // and the 32 to the content's chunk size.
        cloud.server.addFirmware("fw-7", 1, "main", 120, 100, firmware, 32);
        FirmwareManager firmwares = cloud.factory.getFirmwareManager();

        FirmwarePackage.FirmwareInfo info = Await.result(firmwares.getFirmwareInfoAsync("fw-7", CancellationTokens.None));
        FirmwarePackage pkg = Await.result(firmwares.downloadFirmwareAsync(LOCK_B64, "fw-7", CancellationTokens.None));

        assertEquals(120, info.getVersionCode());
        assertEquals(100, pkg.getInfo().getCompatibleFromVersion());
        assertEquals(32, pkg.getContent().getChunkSize());
        assertArrayEquals(firmware, pkg.getContent().getFirmwareData());
    }

    @Test
    public void passThroughRecordsArePutToTheServer() {
        byte[] payload = {1, 2, 3};
        // The manager is built directly from the factory's URI factory and REST handler, not
        // obtained from the factory.
        PassThroughManager passThrough = new PassThroughManagerImpl(cloud.factory.getUriFactory(), cloud.factory.getRestHandler(true));

        // processPassThroughRecords returns nothing to wait on and the upload finishes
        // asynchronously, so the test polls the stub until a record arrives.
        passThrough.processPassThroughRecords(LOCK_B64, List.of(new PassThroughRecord(RecordType.CryptContainer, payload)));

        TestCloud.idleUntil(() -> !cloud.server.ttcpRecords().isEmpty());
        CloudServiceStub.TtcpRecord record = cloud.server.ttcpRecords().get(0);
        assertEquals(LOCK_B64, record.lockId);
        // The record type reaches the server as the enum's name.
        assertEquals("CryptContainer", record.recordType);
        assertArrayEquals(payload, record.data);
    }
}
