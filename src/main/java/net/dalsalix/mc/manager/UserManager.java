/*
 * Declares user account operations: listing stored users, fetching one by id with optional sync,
 * logging on with an identity and optional agreements, re-authenticating, logging off, and waiting
 * for a pending logon. Log-off and re-authentication are published through observables, and a
 * ReAuthenticationHandler can be obtained.
 */
package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Agreement;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Observable;

public interface UserManager {

    List<User> getUsers();

    Promise<User> getUserByIdAsync(final String userId, final boolean sync, final CancellationToken cancellationToken);

    boolean hasUsers();

    User getFirstUser();

    Promise<Void> logOff(final User user, final CancellationToken cancellationToken);

    Observable<User> getLogoffObservable();

    Promise<User> authenticateAsync(final Identity identity, final CancellationToken cancellationToken);

    Promise<User> authenticateAsync(final Identity identity, final List<Agreement> agreements, final CancellationToken cancellationToken);

    Promise<User> reAuthenticateAsync(final Identity identity, final CancellationToken cancellationToken);

    Promise<Void> waitForPendingLogonAsync(final CancellationToken cancellationToken);

    AsyncObservable<User> getReAuthenticationObservable();

    ReAuthenticationHandler getReAuthenticationHandler();

    /**
     * A Func1 from a CancellationToken to a Promise<Boolean>, with RuntimeException as its third
     * type argument.
     */
    interface ReAuthenticationHandler extends Func1<CancellationToken, Promise<Boolean>, RuntimeException> {}

}
