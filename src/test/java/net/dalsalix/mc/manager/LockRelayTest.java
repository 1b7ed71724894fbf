/*
 * Covers the lock jobs that go through the cloud service: online sync, bind, unbind and the relay
 * command objects for bind, sync, read and unbind. Each test builds a LockRig, taps a lock and
 * blocks with run() or Await.failure. It then checks the ValidityError code, GETs the server
 * counted under Direct/LockSync, the records the server received, and the owner's lock list from
 * OwnerManager. It also checks the lock's binding, mode and clock. ownerId() and locksOf() read
 * the owner side; tearDown closes the rig.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.mc.manager.LockRig.LOCK_B64;
import static net.dalsalix.mc.manager.LockRig.LOCK_ID;
import static net.dalsalix.mc.manager.LockRig.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.locksync.BindLockRelayCommand;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockResult;
import net.dalsalix.mc.model.locksync.UnbindLockRelayCommand;
import net.dalsalix.stubs.CloudServiceStub.TtcpRecord;
import net.dalsalix.stubs.StubLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lock jobs the cloud service drives over its WebSocket relay, from build() to the stand-in lock over NFC. */
@RunWith(RobolectricTestRunner.class)
public class LockRelayTest {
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

    /**
     * The user's first owner account, the one the rig created as owner of the lock.
     */
    private String ownerId() {
        return rig.user.getOwnerAccounts().get(0).getId();
    }

    /**
     * Blocks on the service's list of the owner's locks.
     */
    private List<Lock> locksOf(String ownerId) {
        return run(rig.cloud.factory.getOwnerManager().getLocksAsync(ownerId, CT));
    }

    @Test
    public void syncLockOnlineHandsTheLocksPushRecordsToTheService() {
        // In mode 1 the opening needs no key, and the lock logs at least one push record for it.
        rig = new LockRig(50, 1);
        run(rig.facade.triggerLockAsync(rig.tap(), CT));
        int logged = rig.lock.pushRecordCount();
        assertTrue(logged > 0);

        // Online sync moves every logged record to the service: none are left on the lock, and the
        // server holds the same number.
        assertEquals(ValidityError.Ok, run(rig.facade.syncLockOnlineAsync(rig.tap(), null, null, CT)).getErrorCode());
        assertEquals(0, rig.lock.pushRecordCount());
        List<TtcpRecord> received = rig.cloud.server.ttcpRecords();
        assertEquals(logged, received.size());
        assertEquals(LOCK_B64, received.get(0).lockId);
        // The first record is filed under the Base64 lock id as a CryptContainer.
        assertEquals("CryptContainer", received.get(0).recordType);
    }

    @Test
    public void aSignedCommandFirstHasTheServiceSetTheClockOfALockThatIsOff() {
        rig = new LockRig(50, 0);
        // The lock runs five minutes behind.
        rig.lock.setClockOffset(-5 * 60_000);
        assertEquals(CommandResultCode.Ok, run(rig.facade.triggerLockAsync(rig.tap(), CT)).getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());
        // The lock ends within 5 seconds of the server's clock, and one GET to Synchronize shows
        // the service set it.
        assertTrue(Math.abs(rig.lock.now() - rig.cloud.server.now()) < 5_000);
        assertEquals(1, rig.cloud.server.count("GET", "Direct/LockSync/Synchronize"));
    }

    @Test
    public void bindLockMovesALockOfAnotherOwnerOnlyWhenKeysMayBeReset() {
        rig = new LockRig(50, 0);
        // A second owner account for the same user.
        String other = rig.cloud.server.addOwner("Ann's second", rig.user.getId());

        // With false the bind is refused with LockBound, compared by name with the exception's
        // error code, and the second owner gets no lock.
        Exception refused = Await.failure(rig.facade.bindLockAsync(other, rig.tap(), false, 30000, null, CT));
        assertEquals(ValidityError.LockBound.name(), ((TkException) refused).getErrorCode());
        assertTrue(locksOf(other).isEmpty());

        // With true the lock moves: the new owner lists it, and the first owner's list is empty.
        assertEquals(ValidityError.Ok, run(rig.facade.bindLockAsync(other, rig.tap(), true, 30000, null, CT)).getErrorCode());
        assertEquals(LOCK_B64, locksOf(other).get(0).getPhysicalLockId());
        assertTrue(locksOf(ownerId()).isEmpty());
        // Only the first id-length bytes of the lock's owner field are compared with the new
        // owner's id.
        assertArrayEquals(other.getBytes(), Arrays.copyOf(rig.lock.getOwner(), other.length()));
    }

    @Test
    public void unbindLockOnlineUnbindsTheLockAndTheServiceDropsIt() {
        rig = new LockRig(50, 0);
        // After an online unbind the lock reports unbound, and the owner's list is empty.
        assertEquals(ValidityError.Ok, run(rig.facade.unbindLockOnlineAsync(rig.tap(), 30000, null, CT)).getErrorCode());
        assertFalse(rig.lock.isBound());
        assertTrue(locksOf(ownerId()).isEmpty());
    }

    @Test
    public void bindLockRelayCommandBindsANewLockLeavesAdminModeAndReportsScaledProgress() {
        rig = new LockRig(50, 0);
        // A second lock in mode 1 with a new id, never passed to setKeyTrust.
        StubLock fresh = new StubLock(new byte[]{7, 7, 7}, 50, 1);
        List<Float> ticks = new ArrayList<>();

        // false is the same flag the bind test above passes to bindLockAsync to refuse a rebind;
        // every progress value goes into ticks.
        SyncLockResult result = run(new BindLockRelayCommand(ownerId(), false)
                .startCommandAsync(rig.facade, rig.tap(fresh), ticks::add, CT));
        // The bind also leaves mode 1: both the result's state and the lock report admin-mode type
        // 0, and the owner now lists two locks.
        assertEquals(ValidityError.Ok, result.getErrorCode());
        assertEquals(0, result.getLockState().getAdminModeType());
        assertTrue(fresh.isBound());
        assertEquals(0, fresh.getLockMode());
        assertEquals(2, locksOf(ownerId()).size());
        // the service's progress (1 - 1/(n+1) per frame, 1 with the result) of bind, then of sync, each half
        assertEquals(0.25f, ticks.get(0), 1e-6);
        assertTrue(ticks.toString(), ticks.contains(0.5f) && ticks.contains(0.75f));
        // Progress never goes back.
        for (int i = 1; i < ticks.size(); i++) assertTrue(ticks.toString(), ticks.get(i) >= ticks.get(i - 1));
        assertEquals(1f, ticks.get(ticks.size() - 1), 0);
    }

    @Test
    public void syncAndReadLockRelayCommandsCheckTheLockIdFirst() {
        rig = new LockRig(50, 0);
        // The matching id gives Ok and the lock's state; null means no progress listener.
        SyncLockResult synced = run(new SyncLockRelayCommand(LOCK_B64).startCommandAsync(rig.facade, rig.tap(), null, CT));
        assertEquals(ValidityError.Ok, synced.getErrorCode());
        assertArrayEquals(LOCK_ID, synced.getLockState().getLockId());
        // "AAAA" decodes to an id other than LOCK_ID, so the command ends with DifferentDevice.
        assertEquals(ValidityError.DifferentDevice,
                run(new SyncLockRelayCommand("AAAA").startCommandAsync(rig.facade, rig.tap(), null, CT)).getErrorCode());
        // One GET in all: the mismatched sync never reached the service.
        assertEquals(1, rig.cloud.server.count("GET", "Direct/LockSync"));

        // The read command checks the id the same way.
        SyncLockResult read = run(new ReadLockRelayCommand(LOCK_B64).startCommandAsync(rig.facade, rig.tap(), null, CT));
        assertEquals(ValidityError.Ok, read.getErrorCode());
        assertArrayEquals(LOCK_ID, read.getLockState().getLockId());
        assertEquals(ValidityError.DifferentDevice,
                run(new ReadLockRelayCommand("AAAA").startCommandAsync(rig.facade, rig.tap(), null, CT)).getErrorCode());
    }

    @Test
    public void unbindLockRelayCommandUnbindsLocallyWhenTheServiceRefuses() {
        rig = new LockRig(50, 0);
        StubLock unknown = new StubLock(new byte[]{7, 7, 7}, 50, 1); // not in the service's records

        // The listener ignores progress.
        SyncLockResult result = run(new UnbindLockRelayCommand().startCommandAsync(rig.facade, rig.tap(unknown), f -> { }, CT));
        // The result is still Ok: the lock ends unbound in mode 0 after the one Unbind GET.
        assertEquals(ValidityError.Ok, result.getErrorCode());
        assertFalse(unknown.isBound());
        assertEquals(0, unknown.getLockMode());
        assertEquals(1, rig.cloud.server.count("GET", "Direct/LockSync/Unbind"));
    }

    @Test
    public void aLockLostMidRelayAnswersPermErrorAndFailsWithNfcCommunicationError() {
        rig = new LockRig(50, 1);
        // Answers one message, then leaves the field; every later exchange fails.
        StubLock leaving = new StubLock(LOCK_ID, 50, 1) {
            @Override
            public synchronized byte[] transceive(byte[] msg) throws IOException {
                byte[] answer = super.transceive(msg);
                takeAway(); // gone after its first answer (the public state)
                return answer;
            }
        };
        // Five minutes behind, as in the clock test above.
        leaving.setClockOffset(-5 * 60_000);

        Exception e = Await.failure(rig.facade.syncLockOnlineAsync(rig.tap(leaving), null, null, CT));
        // The job fails, and the exception's error code is the name of NfcCommunicationError.
        assertEquals(ValidityError.NfcCommunicationError.name(), ((TkException) e).getErrorCode());
        // The lock is still more than a minute behind the server, so its clock was never
        // corrected.
        assertTrue(leaving.now() < rig.cloud.server.now() - 60_000);
    }
}
