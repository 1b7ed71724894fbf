package net.dalsalix.mc.manager;

import android.util.Base64;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.LockConnectionUtils;
import net.dalsalix.stubs.StubLock;

import java.io.Closeable;
import java.io.IOException;

/**
 * Test setup for lock commands: the stand-in cloud service with a signed-in user who owns and holds a grant to
 * the stand-in lock, which trusts the keys the service issues for it; the lock is reached over NFC (NDEF).
 */
final class LockRig implements Closeable {
    static final byte[] LOCK_ID = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60};
    static final String LOCK_B64 = Base64.encodeToString(LOCK_ID, Base64.NO_WRAP);

    final TestCloud cloud = new TestCloud();
    final String lockId;
    final StubLock lock;
    final User user;
    final CommandExecutionFacade facade = cloud.factory.getCommandExecutionFacade();

    LockRig(int protocolVersion, int lockMode) {
        String userId = cloud.addUser("ann");
        lockId = cloud.server.addLock(LOCK_ID, cloud.server.addOwner("Ann's", userId));
        cloud.server.addGrant(userId, lockId, null);
        lock = new StubLock(LOCK_ID, protocolVersion, lockMode);
        cloud.server.setKeyTrust(lockId, lock);
        user = cloud.signIn("ann");
    }

    /** The phone meets the lock: a new NFC session, hello processed. */
    TlcpConnection tap() {
        return tap(lock);
    }

    TlcpConnection tap(StubLock other) {
        return LockConnectionUtils.getTlcpConnection(cloud.factory.getServerClock(), other.ndef(), TransportChannel.NFC_RW);
    }

    static <T> T run(Promise<T> promise) {
        return Await.result(promise);
    }

    @Override
    public void close() throws IOException {
        cloud.close();
    }
}
