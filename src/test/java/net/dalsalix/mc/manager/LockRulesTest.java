/*
 * Checks the rules the lock jobs rest on, mostly through triggerLockAsync. Each test builds a
 * LockRig with a chosen protocol version and mode, changes one property of the lock, and checks
 * the resulting CommandResultCode or the code of the first user command result. Where it matters,
 * it also checks the commands the lock recorded, its openings and the server's counts. One helper
 * taps a new connection per call; an overload reuses a given connection so its session carries
 * over.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.mc.manager.LockRig.LOCK_B64;
import static net.dalsalix.mc.manager.LockRig.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.CommandResult.UserCommandResult.UserCommandResultCode;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.stubs.CloudServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the lock jobs rest on: lock mode, protocol versions, response codes, lock clock, pass-through records. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /**
     * Assigned at the start of every test and closed in tearDown.
     */
    private LockRig rig;

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * A new tap per call, so each trigger starts a new NFC session.
     */
    private CommandResult trigger() {
        return trigger(rig.tap());
    }

    private CommandResult trigger(TlcpConnection connection) {
        return run(rig.facade.triggerLockAsync(connection, CancellationTokens.None));
    }

    /**
     * Reads only the first user command result; the callers expect at least one.
     */
    private static UserCommandResultCode userCode(CommandResult result) {
        return result.getUserCommandResults().get(0).getUserCommandResultCode();
    }

    @Test
    public void aCommandForTheOtherLockModeFailsWithoutSendingAnything() {
        // Mode 0, so both admin-mode jobs below meet the wrong mode.
        rig = new LockRig(50, 0);
        assertEquals(CommandResultCode.WrongLockMode,
                run(rig.facade.deactivateAdminModeAsync(rig.tap(), CancellationTokens.None)).getCommandResultCode());
        // bindLockLocalAsync gives null instead of a result code.
        assertNull(run(rig.facade.bindLockLocalAsync(rig.tap(), CancellationTokens.None)));
        // Nothing reached the lock, and no POST under Mobiles was counted.
        assertTrue(rig.lock.commands().isEmpty());
        assertEquals(0, rig.cloud.server.count("POST", "Mobiles"));
    }

    @Test
    public void protocolVersionsBelow6AndAbove63AreRefusedWithoutSendingAnything() {
        // Protocol 5 is too old and 64 too young; both are refused before any command is sent.
        rig = new LockRig(5, 0);
        assertEquals(CommandResultCode.LockVersionTooOld, trigger().getCommandResultCode());
        rig.lock.setProtocolVersion(64);
        assertEquals(CommandResultCode.LockVersionTooYoung, trigger().getCommandResultCode());
        assertTrue(rig.lock.commands().isEmpty());

        // protocol 6: the session nonce goes into the signature instead of its own field
        rig.lock.setProtocolVersion(6);
        // From here the server's keys for this lock use CMAC-8 hashing.
        rig.cloud.server.setKeyHashAlgorithm(rig.lockId, "Cmac8");
        assertEquals(CommandResultCode.Ok, trigger().getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());
    }

    @Test
    public void lockResponseCodesMapToTheirResults() {
        rig = new LockRig(15, 0); // below 16, so a wrong lock clock is not corrected first
        // Read once, so every date below is relative to the same instant.
        long now = System.currentTimeMillis();
        rig.lock.setAssembled(false);
        assertEquals(CommandResultCode.LockNotFullyAssembled, trigger().getCommandResultCode());
        rig.lock.setAssembled(true);

        // While the lock rejects keys for the next hour the result is TemporarilyUnauthorized;
        // null ends it.
        rig.lock.rejectKeysUntil(new Date(now + 3_600_000));
        assertEquals(CommandResultCode.TemporarilyUnauthorized, trigger().getCommandResultCode());
        rig.lock.rejectKeysUntil(null);

        // With a date one hour ahead as the first validity bound, the user result is
        // UnauthorizedAtThisTime and the overall result Unauthorized.
        rig.lock.setKeyValidity(new Date(now + 3_600_000), null);
        CommandResult result = trigger();
        assertEquals(UserCommandResultCode.UnauthorizedAtThisTime, userCode(result));
        assertEquals(CommandResultCode.Unauthorized, result.getCommandResultCode());

        // With a second bound five minutes ahead and the lock eleven minutes ahead, the lock's
        // time is rejected as invalid.
        rig.lock.setKeyValidity(null, new Date(now + 300_000));
        rig.lock.setClockOffset(11 * 60_000); // the lock is 11 minutes ahead
        assertEquals(CommandResultCode.LockDateTimeInvalid, trigger().getCommandResultCode());
        rig.lock.setKeyValidity(null, null);

        // On an unbound lock the user result is BindingError, and the cached artifacts are
        // dropped.
        rig.lock.setBound(false);
        assertEquals(UserCommandResultCode.BindingError, userCode(trigger()));
        assertNull(rig.cloud.factory.getKeyManager().getCryptArtifactsFromCache(rig.user, LOCK_B64));
        // None of the cases above opened the lock.
        assertEquals(0, rig.lock.getOpenedCount());
    }

    @Test
    public void anExpiredSessionNonceIsRetriedWithTheLocksNewNonce() {
        rig = new LockRig(50, 0);
        // Tapped before the nonce expires, so the connection still holds the old nonce.
        TlcpConnection connection = rig.tap();
        rig.lock.expireSession();
        assertEquals(CommandResultCode.Ok, trigger(connection).getCommandResultCode());
        assertEquals(1, rig.lock.getOpenedCount());
        // One opening, and the connection's session now has the lock's new nonce.
        assertArrayEquals(rig.lock.getSessionNonce(), connection.getSession().getSessionNonce().getNonce());
    }

    @Test
    public void aLockClockOffByMoreThanAMinuteIsSyncedFirstFromProtocol16() {
        // At protocol 15 a five-minute offset changes nothing: only 65 and 7 are sent.
        rig = new LockRig(15, 0);
        rig.lock.setClockOffset(5 * 60_000);
        trigger();
        assertEquals(Arrays.asList(65, 7), rig.lock.commands());

        rig.lock.setProtocolVersion(16);
        trigger();
        // Skips the two commands of the first trigger; at 16 the state read (8) comes before 65.
        List<Integer> commands = rig.lock.commands().subList(2, rig.lock.commands().size());
        assertTrue(commands.toString(), commands.contains(8) && commands.indexOf(8) < commands.indexOf(65));
    }

    @Test
    public void recordsTheSdkCannotDecodeAreUploadedToTheService() {
        rig = new LockRig(50, 0);
        trigger(); // the lock logs the opening as a sealed push record, fetched after the command
        // The upload happens in the background, so the test waits for the first record.
        TestCloud.idleUntil(() -> !rig.cloud.server.ttcpRecords().isEmpty());
        CloudServiceStub.TtcpRecord record = rig.cloud.server.ttcpRecords().get(0);
        assertEquals(LOCK_B64, record.lockId);
        assertEquals("CryptContainer", record.recordType);
        assertEquals(0, rig.lock.pushRecordCount());
    }
}
