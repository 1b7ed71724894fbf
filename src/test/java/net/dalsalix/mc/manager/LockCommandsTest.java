/*
 * Runs CommandExecutionFacade's lock jobs end to end and checks them from both sides. Every test
 * builds a LockRig with a protocol version and a lock mode, taps it to get a TlcpConnection, and
 * blocks on the job with run(). It then checks the CommandResult or response data, the lock's
 * state, the command codes the lock recorded in order, and the server's request counts. The
 * firmware helper registers an image on the server and downloads it through FirmwareManager before
 * an upload. tearDown closes the rig every test sets.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.mc.manager.LockRig.LOCK_B64;
import static net.dalsalix.mc.manager.LockRig.LOCK_ID;
import static net.dalsalix.mc.manager.LockRig.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor.CustomCommandType;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.TlcpWire;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each lock job of CommandExecutionFacade, from build() to the stand-in lock over NFC. */
@RunWith(RobolectricTestRunner.class)
public class LockCommandsTest {
    /**
     * A token that never cancels, shared by every job call.
     */
    private static final CancellationToken CT = CancellationTokens.None;
    /**
     * Assigned at the start of every test and closed in tearDown.
     */
    private LockRig rig;

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void triggerLockInAdminModeOpensForThePreferredDurationFromProtocol17() {
        // Protocol 17 and lock mode 1, the mode these tests treat as admin mode.
        rig = new LockRig(17, 1);
        rig.cloud.factory.getPreferencesManager().setUnlockDuration(9);

        CommandResult result = run(rig.facade.triggerLockAsync(rig.tap(), CT));
        assertEquals(CommandResultCode.Ok, result.getCommandResultCode());
        // The lock opened for the 9 seconds set in preferences, and the response data starts with
        // that same 9.
        assertEquals(Integer.valueOf(9), rig.lock.getLastOpenSec());
        assertArrayEquals(new byte[]{9, 1, 0}, (byte[]) result.getResponseData());

        // At protocol 16 the preference is no longer sent; the lock opens for its own 5 seconds.
        rig.lock.setProtocolVersion(16);
        run(rig.facade.triggerLockAsync(rig.tap(), CT));
        assertEquals(2, rig.lock.getOpenedCount());
        assertEquals(Integer.valueOf(5), rig.lock.getLastOpenSec()); // the lock's own duration
        // No POST under Mobiles was counted for either opening.
        assertEquals(0, rig.cloud.server.count("POST", "Mobiles"));
    }

    @Test
    public void triggerLockInNormalModeOpensOnlyForAValidSignedCommand() {
        // Protocol 50 in normal mode 0; the lock opens only after a signed exchange.
        rig = new LockRig(50, 0);
        CommandResult result = run(rig.facade.triggerLockAsync(rig.tap(), CT));
        assertEquals(CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());
        // The leading 5 matches the lock's own opening duration from the previous test.
        assertArrayEquals(new byte[]{5, 1, 0}, (byte[]) result.getResponseData());
        assertEquals(Arrays.asList(65, 7), rig.lock.commands());
        assertEquals(Collections.singletonList(1), rig.lock.controlEvents()); // completed

        // Same lock id but a separate StubLock that was never passed to setKeyTrust, so the key
        // the service issued means nothing to it.
        StubLock stranger = new StubLock(LOCK_ID, 50, 0); // the service never handed it a key
        result = run(rig.facade.triggerLockAsync(rig.tap(stranger), CT));
        assertNotEquals(CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(0, stranger.getOpenedCount());
        assertEquals(Collections.singletonList(3), stranger.controlEvents()); // completed with error
    }

    @Test
    public void queryPublicStateReadsTheLocksState() {
        rig = new LockRig(50, 0);
        // The lock's clock runs 30 seconds behind.
        rig.lock.setClockOffset(-30_000);
        PublicStateInfo info = run(rig.facade.queryPublicStateAsync(rig.tap(), CT));
        PublicState state = info.getPublicState();
        assertArrayEquals(LOCK_ID, state.getId());
        assertEquals(0, state.getLockMode());
        assertEquals(Long.valueOf(100), state.getFwVersionInt());
        // The reported time is within 2 seconds of the lock's own clock, so it is read from the
        // lock and not from the phone.
        assertTrue(Math.abs(state.getNow().toDate().getTime() - rig.lock.now()) < 2000);
        // Reading the public state sends only command 8; other tests see 8 first wherever the
        // state is read.
        assertEquals(Collections.singletonList(8), rig.lock.commands());
    }

    @Test
    public void changeAdminModeWithFetchedArtifactsSwitchesTheLock() {
        rig = new LockRig(50, 0);
        // With null artifacts the facade fetches them itself, which shows as one POST under
        // Mobiles.
        CommandResult result = run(rig.facade.changeAdminModeAsync(rig.tap(), null, TkLockMode.Admin, AdminModeOperationType.Activate, CT));
        assertEquals(CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(1, rig.lock.getLockMode());
        assertEquals(1, rig.cloud.server.count("POST", "Mobiles"));
    }

    @Test
    public void changeAdminModeWithGivenArtifactsUsesOnlyTheirKey() {
        rig = new LockRig(50, 0);
        // Builds a key reference from length-prefixed fields and 32-bit numbers; the lock only
        // needs it to match the one passed to trustKey.
        byte[] keyRef = new TlcpWire.Out().lp("owner".getBytes()).u32(1).lp("tool".getBytes()).u32(1)
                .lp(new byte[16]).u32(3).bytes();
        byte[] key = TlcpWire.random(16);
        rig.lock.trustKey(keyRef, key); // as the service does when it issues a key
        CryptArtifacts artifacts = new CryptArtifacts();
        artifacts.setId("given");
        artifacts.setLockId(LOCK_B64);
        // The key is declared as AES with CMAC-8 hashing, and its bytes are the ones the lock
        // trusts.
        artifacts.setKey(new SymmetricKey(keyRef, HashAlgorithm.Cmac8, SymmetricCipherAlgorithm.Aes, key));

        CommandResult result = run(rig.facade.changeAdminModeAsync(rig.tap(), artifacts, TkLockMode.Admin, AdminModeOperationType.Toggle, CT));
        assertEquals(CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(1, rig.lock.getLockMode());
        // No POST: the given artifacts are used as they are, without a fetch.
        assertEquals(0, rig.cloud.server.count("POST", "Mobiles"));
    }

    @Test
    public void deactivateAdminModeReturnsTheLockToNormalMode() {
        // Starts in mode 1 so there is an admin mode to leave.
        rig = new LockRig(50, 1);
        assertEquals(CommandResultCode.Ok, run(rig.facade.deactivateAdminModeAsync(rig.tap(), CT)).getCommandResultCode());
        assertEquals(0, rig.lock.getLockMode());
    }

    @Test
    public void setLockTimeSetsTheLocksClock() {
        rig = new LockRig(50, 0);
        // The assertion treats the argument as an offset: the lock's clock must end one hour
        // (3,600,000 ms) ahead of the phone's, give or take 5 seconds.
        assertEquals(CommandResultCode.Ok, run(rig.facade.setLockTimeAsync(rig.tap(), 3_600_000L, CT)).getCommandResultCode());
        assertEquals(3_600_000L, rig.lock.now() - System.currentTimeMillis(), 5000);
    }

    @Test
    public void unbindLockLocalUnbindsTheLock() {
        rig = new LockRig(50, 0);
        assertEquals(CommandResultCode.Ok, run(rig.facade.unbindLockLocalAsync(rig.tap(), CT)).getCommandResultCode());
        assertFalse(rig.lock.isBound());
    }

    @Test
    public void bindLockLocalBindsTheLockAndReturnsItsBindingNonce() {
        // Binding runs in mode 1 on a lock first marked unbound.
        rig = new LockRig(50, 1);
        rig.lock.setBound(false);
        RebindCommand.ResponseData data = run(rig.facade.bindLockLocalAsync(rig.tap(), CT));
        assertTrue(rig.lock.isBound());
        assertArrayEquals(LOCK_ID, data.getTargetId());
        // The response echoes the lock's id and its current binding nonce.
        assertArrayEquals(rig.lock.getBindingNonce(), data.getBindingNonce());
    }

    /**
     * Builds a 100-byte image seeded by the version, so each version gives the same bytes, and
     * writes the version into the first four bytes.
     */
    private FirmwarePackage firmware(int version) {
        byte[] image = new byte[100];
        new java.util.Random(version).nextBytes(image);
        System.arraycopy(new TlcpWire.Out().u32(version).bytes(), 0, image, 0, 4);
        // Registers the image on the server under "fw-" + version with manufacturer 1 and type
        // "stub-fw", then downloads it as a package.
        rig.cloud.server.addFirmware("fw-" + version, 1, "stub-fw", version, 100, image, 32);
        return run(rig.cloud.factory.getFirmwareManager().downloadFirmwareAsync(LOCK_B64, "fw-" + version, CT));
    }

    @Test
    public void uploadFirmwareSendsEveryChunkWithoutActivating() {
        rig = new LockRig(50, 1);
        List<Float> progress = new ArrayList<>();
        // Batch size 0, and each progress value is collected.
        run(rig.facade.uploadFirmware(rig.tap(), firmware(200), 0, p -> progress.add(p.getProgress()), CT));
        // Reads the state (8), sends 9, then four 10s, which lines up with the 100-byte image and
        // the 32 passed to addFirmware (32 + 32 + 32 + 4).
        assertEquals(Arrays.asList(8, 9, 10, 10, 10, 10), rig.lock.commands());
        // The lock still runs version 100, so an upload alone does not activate the image.
        assertEquals(100, rig.lock.getFwVersionInt());
        // The last progress report must be exactly 1.0.
        assertEquals(1.0f, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void upgradeFirmwareUploadsAndActivatesTheNewVersion() {
        // Unlike the upload, an upgrade leaves the lock at version 200 with the exact image bytes.
        rig = new LockRig(50, 0);
        FirmwarePackage pkg = firmware(200);
        run(rig.facade.upgradeFirmware(rig.tap(), pkg, 0, null, CT));
        assertEquals(200, rig.lock.getFwVersionInt());
        assertArrayEquals(pkg.getContent().getFirmwareData(), rig.lock.getFirmwareImage());
    }

    @Test
    public void upgradeFirmwareInBatchesSendsTheWholeImageFromOffsetZero() {
        rig = new LockRig(50, 0);
        FirmwarePackage pkg = firmware(200);
        // Batch size 2 must still end with the whole image and version 200.
        run(rig.facade.upgradeFirmware(rig.tap(), pkg, 2, null, CT));
        assertEquals(200, rig.lock.getFwVersionInt());
        assertArrayEquals(pkg.getContent().getFirmwareData(), rig.lock.getFirmwareImage());
    }

    @Test
    public void upgradeFirmwareRefusesAPackageForAnotherLockOrTooNewAVersion() {
        // Each call registers a new version, so every package is a fresh download before its
        // fields are changed.
        rig = new LockRig(50, 1);
        FirmwarePackage pkg = firmware(200);
        // A manufacturer other than 1 must fail.
        pkg.getInfo().setManufacturerId(2);
        Await.failure(rig.facade.upgradeFirmware(rig.tap(), pkg, 0, null, CT));
        pkg = firmware(201);
        // A firmware type other than the lock's must fail.
        pkg.getInfo().setFwType("other-fw");
        Await.failure(rig.facade.upgradeFirmware(rig.tap(), pkg, 0, null, CT));
        pkg = firmware(202);
        // A package that needs version 101 or later must fail, because the lock runs 100.
        pkg.getInfo().setCompatibleFromVersion(101);
        Await.failure(rig.facade.upgradeFirmware(rig.tap(), pkg, 0, null, CT));
        // One 8 per attempt and nothing more: each check runs after the state is read and before
        // anything is uploaded.
        assertEquals(Arrays.asList(8, 8, 8), rig.lock.commands());
    }

    @Test
    public void getCustomCommandDescriptorsListsTheLocksCommands() {
        rig = new LockRig(50, 0);
        // Adds an owner-mode command 4 and a command 3 that is not owner-mode; the descriptors
        // come back in that order.
        rig.lock.addCustomCommand(true, 4, true, "door", "Hold open");
        rig.lock.addCustomCommand(false, 3, false, "bell", "Ring");
        GetCustomCommandsDescriptorCommand.ResponseData data = run(rig.facade.getCustomCommandDescriptorsAsync(rig.tap(), CT));
        assertEquals(1, data.getManufacturerId());
        assertEquals(2, data.getCustomCommandDescriptors().size());
        assertEquals(CustomCommandType.OwnerMode, data.getCustomCommandDescriptors().get(0).getCustomCommandType());
        assertEquals(3, data.getCustomCommandDescriptors().get(1).getCustomCommandId());
        assertEquals("Ring", data.getCustomCommandDescriptors().get(1).getDefaultCommandTitle());
    }

    @Test
    public void executeCustomCommandRunsOwnerModeAndUnauthenticatedCommandsSigned() {
        rig = new LockRig(50, 0);
        rig.lock.addCustomCommand(true, 4, true, "door", "Hold open");
        rig.lock.addCustomCommand(false, 3, false, "bell", "Ring");
        // Command 4 is run with data {7} and command 3 with null data.
        assertEquals(CommandResultCode.Ok, run(rig.facade.executeCustomCommandAsync(rig.tap(), true, 1, 4, new byte[]{7}, CT)).getCommandResultCode());
        assertEquals(CommandResultCode.Ok, run(rig.facade.executeCustomCommandAsync(rig.tap(), false, 1, 3, null, CT)).getCommandResultCode());
        // The lock logs each run as id:hex of the data, with "-" for none.
        assertEquals(Arrays.asList("4:07", "3:-"), rig.lock.customExecuted());
        // Each custom command is sent under its own code (13, 14) and followed by a 7, as in the
        // trigger.
        assertEquals(Arrays.asList(13, 7, 14, 7), rig.lock.commands());
    }

    @Test
    public void executeCustomCommandSimpleSendsItUnsigned() {
        rig = new LockRig(50, 0);
        rig.lock.addCustomCommand(false, 3, false, "bell", "Ring");
        // The simple path needs no POST, and the lock logs the data {1, 2} as 0102.
        run(rig.facade.executeCustomCommandSimpleAsync(rig.tap(), false, 1, 3, new byte[]{1, 2}, CT));
        assertEquals(Collections.singletonList("3:0102"), rig.lock.customExecuted());
        assertEquals(0, rig.cloud.server.count("POST", "Mobiles"));
        // an owner-mode command needs a signature outside admin mode
        rig.lock.addCustomCommand(true, 4, true, "door", "Hold open");
        // The same call for owner-mode command 4 in mode 0 must fail.
        Await.failure(rig.facade.executeCustomCommandSimpleAsync(rig.tap(), true, 1, 4, null, CT));
    }

    @Test
    public void syncLockOfflineDeliversPushPackagesAndFetchesThePushRecords() throws Exception {
        // Mode 1, so the openings below need no key.
        rig = new LockRig(50, 1);
        // Sent straight to the lock, bypassing the facade, so the lock logs two push records the
        // facade has not fetched.
        byte[] opener = TlcpWire.message(Collections.singletonList(TlcpWire.commandRecord(65, null)));
        rig.lock.transceive(opener);
        rig.lock.transceive(opener); // two earlier openings, logged by the lock
        // A sealed container record; the server keeps it for the lock, and KeyManager downloads it
        // into the local push packages.
        byte[] pushed = TlcpWire.record(TlcpWire.CRYPT_CONTAINER, TlcpWire.writeContainer(
                new TlcpWire.Out().lp(null).u32(1).lp(null).u32(2).lp(new byte[16]).u32(3).bytes(), new byte[16], "Cmac8", new byte[]{1}));
        rig.cloud.server.addPushRecord(rig.lockId, pushed);
        run(rig.cloud.factory.getKeyManager().updatePushRecordsAsync(rig.user.getMobileId(), LOCK_B64, CT));

        // After the sync the lock has received the package, and its own two records have been
        // taken off it.
        assertEquals(CommandResultCode.Ok, run(rig.facade.syncLockOfflineAsync(rig.tap(), CT)));
        assertEquals(0, rig.lock.pushRecordCount());
        assertArrayEquals(pushed, rig.lock.received().get(0));
        // The two records reach the server asynchronously, so the test waits until the server
        // holds both.
        TestCloud.idleUntil(() -> rig.cloud.server.ttcpRecords().size() == 2);
        // Delivered packages are no longer held locally.
        assertNull(rig.cloud.factory.getKeyManager().getPushPackages(LOCK_B64));
    }

    @Test
    public void waitForTagLostOnATlcpConnectionEndsWhenTheLockIsTakenAway() {
        rig = new LockRig(50, 0);
        // Still unresolved after 200 ms; run(lost) below returns only once the promise completes
        // after takeAway.
        Promise<Void> lost = rig.facade.waitForTagLost(rig.tap(), CT);
        Await.pass(200);
        assertNull(lost.getResult());
        rig.lock.takeAway();
        run(lost);
    }

    @Test
    public void waitForTagLostOnAnNdefConnectionEndsWhenTheLockIsTakenAway() {
        rig = new LockRig(50, 0);
        NdefConnection ndef = rig.lock.ndef();
        // Same check on the bare NDEF connection, with a 600 ms wait before the lock is taken
        // away.
        Promise<Void> lost = rig.facade.waitForTagLost(ndef, CT);
        Await.pass(600);
        assertNull(lost.getResult());
        rig.lock.takeAway();
        run(lost);
    }
}
