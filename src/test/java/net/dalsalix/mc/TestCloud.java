package net.dalsalix.mc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.idenitity.IdentityProvider;
import net.dalsalix.mc.manager.idenitity.IdentityProviderErrorCodes;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.stubs.CloudServiceStub;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared test setup: the stand-in cloud service, a factory built against it, and the app's part (an identity
 * provider, the CookieHandler on the factory's cookie store, and {@link App} when the test runs with
 * {@code @Config(application = TestCloud.App.class)}).
 */
public final class TestCloud implements Closeable {

    public static final String IP_ID = "test-ip";

    public final CloudServiceStub server = new CloudServiceStub();
    public final Idp idp = new Idp();
    public final AndroidTapkeyServiceFactory factory;

    public TestCloud() {
        this(b -> { });
    }

    /** {@code options} may set further builder options before build. */
    public TestCloud(Consumer<TapkeyServiceFactoryBuilder> options) {
        TapkeyServiceFactoryBuilder builder = new TapkeyServiceFactoryBuilder().setServiceBaseUri(server.getBaseUri());
        options.accept(builder);
        Application app = RuntimeEnvironment.getApplication();
        factory = builder.build(app);
        factory.getIdentityProviderRegistration().registerIdentityProvider(IP_ID, idp);
        CookieHandler.setDefault(new java.net.CookieManager(factory.getCookieStore(), CookiePolicy.ACCEPT_ALL));
        if (app instanceof App) {
            ((App) app).factory = factory;
        }
    }

    /** Adds a user to the service whose identity token is "token-{name}"; returns its id. */
    public String addUser(String name) {
        return server.addUser(IP_ID, name, "token-" + name);
    }

    /** Signs the user added by {@link #addUser} in through UserManager.authenticateAsync. */
    public User signIn(String name) {
        idp.token = "token-" + name;
        return Await.result(factory.getUserManager().authenticateAsync(new Identity(IP_ID, idp.token), CancellationTokens.None));
    }

    /** A new user with an owner account holding a lock ({@code physicalLockId}) and a grant to it; returns the lock id. */
    public String lockForUser(String userId, byte[] physicalLockId) {
        String ownerId = server.addOwner("owner of " + userId);
        String lockId = server.addLock(physicalLockId, ownerId);
        server.addGrant(userId, lockId, null);
        return lockId;
    }

    /** Idles the main looper until the condition holds (for fire-and-forget jobs). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Await.pass(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        CookieHandler.setDefault(null);
        server.close();
    }

    /** The app's identity provider: refreshes to the current {@link #token}, or fails as a refused refresh. */
    public static final class Idp implements IdentityProvider {
        public volatile String token;
        public volatile boolean refuseRefresh;
        public int refreshes;
        public int logOuts;

        @Override
        public Promise<Identity> refreshToken(User user, CancellationToken ct) {
            refreshes++;
            if (refuseRefresh) {
                return Async.PromiseFromException(new TkException(IdentityProviderErrorCodes.TokenRefreshFailed));
            }
            return Async.PromiseFromResult(new Identity(user.getIpId(), token));
        }

        @Override
        public Promise<Void> logOutAsync(User user, CancellationToken ct) {
            logOuts++;
            return Async.PromiseFromResult(null);
        }
    }

    /** The app's Application, as the SDK's services need it. */
    public static class App extends Application implements TapkeyAppContext {
        AndroidTapkeyServiceFactory factory;

        @Override
        public AndroidTapkeyServiceFactory getTapkeyServiceFactory() {
            return factory;
        }
    }
}
