package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/** Builds the messages of a command and runs them against a lock session. */
public interface CommandProtocolManager {

    /** Cached artifacts first, then new or renewed ones from the key manager. */
    List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider();

    /** A single provider offering the given artifacts under a null user. */
    List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts);

    /** Builds the messages that carry the command for one user's artifacts. */
    CryptArtifactsAndNdefMessages createCommandNdef(PublicState publicState, Command command, User user, CryptArtifacts cryptArtifacts, boolean isLastUser);

    /** The plain, unsigned command record. */
    TapkeyRecord createSimpleCommandRecord(int protocolVersion, Command command) throws ProtocolException;

    /** Runs the command, trying the providers in list order. */
    Promise<CommandResult> executeCommandAsync(CommandTarget target, Session session, Command command, List<CryptArtifactsProvider> cryptArtifactsProvider, CancellationToken cancellationToken);

    /** Sends the providers' push records and drains the lock's completed push records. */
    Promise<Void> syncLockAsync(CommandTarget commandTarget, Session session, List<CryptArtifactsProvider> cryptArtifactsProviders, CancellationToken cancellationToken);

    /** One connect, transceive and close round with the lock. */
    interface CommandTarget {
        Promise<CommandResult.UserCommandResult> executeCommandAsync(Session session, User user, List<CommandNdefMessageProvider> ndefMessageProviders, CancellationToken cancellationToken);
    }

    /** One message, given as its serialized records, to be sent to the lock. */
    interface CommandNdefMessageProvider {
        List<byte[]> getCommandMessageRecords(Session session, Integer commandCounter) throws ProtocolException;

        Object parseResponses(List<? extends Entity> entities);

        void confirmCommand();

        CertificateStore getCertificateStore();
    }

    /** A source of crypt artifacts and push records. */
    interface CryptArtifactsProvider {
        List<PushPackage> getPushRecords(byte[] publicStateId);

        void confirmPushRecords(byte[] publicStateId);

        List<UserCryptArtifacts> getUserCryptArtifacts(byte[] publicStateId, Long clientRCLSerialNumber, Session session, CancellationToken cancellationToken);

        void invalidateCryptArtifacts(User user, CryptArtifacts cryptArtifacts);
    }

    /** A user, or null for device or static artifacts, with the promise of that user's artifacts. */
    class UserCryptArtifacts {

        private final User user;
        private final Promise<CryptArtifactsResult> cryptArtifactsPromise;

        public UserCryptArtifacts(User user, Promise<CryptArtifactsResult> cryptArtifactsPromise) {
            this.user = user;
            this.cryptArtifactsPromise = cryptArtifactsPromise;
        }

        public User getUser() {
            return user;
        }

        public Promise<CryptArtifactsResult> getCryptArtifactsPromise() {
            return cryptArtifactsPromise;
        }

        /**
         * nothingNew is true when the artifacts came from the cache and an earlier provider
         * already offered them.
         */
        public static class CryptArtifactsResult {

            private final CryptArtifacts cryptArtifacts;
            private final boolean nothingNew;

            public CryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean nothingNew) {
                this.cryptArtifacts = cryptArtifacts;
                this.nothingNew = nothingNew;
            }

            public CryptArtifacts getCryptArtifacts() {
                return cryptArtifacts;
            }

            public boolean isNothingNew() {
                return nothingNew;
            }
        }
    }

    interface CryptArtifactsAndNdefMessages {
        CryptArtifacts getCryptArtifacts();

        List<CommandNdefMessageProvider> getNdefMessages();
    }

    interface CryptArtifactsAndUserCommandResult {
        CryptArtifacts getCryptArtifacts();

        CommandResult.UserCommandResult getUserCommandResult();
    }
}
