/*
 * Contract for the current user and the owner-account selection: a synchronous and a promise-based
 * user lookup, setters that return Void, and observables that report user or owner changes.
 */
package net.dalsalix.mc.ui;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Observable;

public interface UserContext {

    User getCurrentUser();

    Promise<User> getCurrentUserAsync(boolean refreshIfNeeded, CancellationToken ct);

    String getCurrentOwnerId();

    Void setCurrentUser(User currentUser);

    Void setCurrentOwnerId(String ownerId);

    Observable<User> getUserChangedObservable();

    Observable<String> getOwnerChangedObservable();

}
