/*
 * Resolves the current user from the user id stored in preferences, checked against the user
 * manager's list, and falls back to the first user, whose id is then saved. The owner selection is
 * stored per user in preferences. Every read of the owner goes through getCurrentUser first, so
 * even a read can save the fallback user's id. Setters publish through two subjects: a user change
 * fires before the owner is reconciled, and each owner write fires its own notification.
 */
package net.dalsalix.mc.ui;

import java.util.Collection;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.manager.UserManager;
import net.dalsalix.mc.model.Owner;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

public class UserContextImpl implements UserContext {

    private static final String TAG = UserContextImpl.class.getSimpleName();

    private final UserManager userManager;
    private final PreferencesManager preferencesManager;

    /**
     * userChangedObserverSubject is invoked only by setCurrentUser, while
     * ownerChangedObserverSubject is invoked by every setCurrentOwnerId call, including calls with
     * null.
     */
    private final ObserverSubject<User> userChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<String> ownerChangedObserverSubject = new ObserverSubject<>();

    public UserContextImpl(UserManager userManager, PreferencesManager preferencesManager) {
        this.userManager = userManager;
        this.preferencesManager = preferencesManager;
    }

    @Override
    public User getCurrentUser() {

        String currentUserId = this.preferencesManager.getCurrentUserId();

        if (currentUserId != null) {
            Collection<User> users = this.userManager.getUsers();
            for (User user : users) {
                // Users with a null id are skipped, so they can never match the stored id.
                if (user.getId() != null && user.getId().equals(currentUserId)) {
                    return user;
                }
            }
        }

        // Reached when no id is stored or the stored id is no longer among the users. If
        // getFirstUser returns null, the preferences stay unchanged and null is returned.
        User firstUser = this.userManager.getFirstUser();

        if (firstUser != null) {
            this.preferencesManager.setCurrentUserId(firstUser.getId());
        }

        return firstUser;
    }

    @Override
    public Promise<User> getCurrentUserAsync(boolean forceRefresh, CancellationToken ct) {

        String currentUserId = this.preferencesManager.getCurrentUserId();

        if (currentUserId != null) {

            Collection<User> users = this.userManager.getUsers();
            for (User user : users) {
                String userId = user.getId();
                if (userId != null && userId.equals(currentUserId)) {
                    // The continuation passes the user the manager resolved to verifyOwnerAccount,
                    // which may replace the owner selection and notify owner observers before the
                    // promise yields the user.
                    return this.userManager.getUserByIdAsync(userId, forceRefresh, ct).continueOnUi( u -> {
                        this.verifyOwnerAccount(u);
                        return u;
                    });
                }
            }
        }

        User firstUser = this.userManager.getFirstUser();
        if (firstUser != null) {
            this.preferencesManager.setCurrentUserId(firstUser.getId());

            return this.userManager.getUserByIdAsync(firstUser.getId(), forceRefresh, ct).continueOnUi( u -> {
                this.verifyOwnerAccount(u);
                return u;
            });
        }

        // With no users at all the promise resolves to null and the preferences are not touched.
        return Async.PromiseFromResult(null);
    }

    /**
     * Keeps the stored owner if its id is still among selectedUser's owner accounts. Otherwise it
     * selects the first owner, or null when there is none. The stored owner id is read and written
     * for whichever user getCurrentUser resolves.
     */
    private void verifyOwnerAccount(User selectedUser) {
        // Verify "owner account" selection.
        String ownerId = this.getCurrentOwnerId();

        // There is no selected owner account. This is fine.
        if (ownerId == null)
            return;

        // Check if selected owner still belongs to this user.
        if (selectedUser.getOwnerAccounts() != null) {
            for (Owner owner : selectedUser.getOwnerAccounts()) {
                if (owner.getId().equals(ownerId))
                    return;
            }
        }

        // Switch to the first item.

        Collection<Owner> owners = selectedUser.getOwnerAccounts();
        // Unlike setFirstOwnerAsCurrentOwner, an empty or null owner list clears the selection to
        // null, and owner observers receive null.
        if (owners == null || owners.size() == 0) {
            this.setCurrentOwnerId(null);
        }
        else {
            Owner firstOwner = owners.iterator().next();
            this.setCurrentOwnerId(firstOwner.getId());
        }
    }

    @Override
    public String getCurrentOwnerId() {
        User currentUser = this.getCurrentUser();
        if (currentUser == null) {
            return null;
        }
        else {
            return this.preferencesManager.getCurrentOwnerId(currentUser.getId());
        }
    }

    @Override
    public Void setCurrentUser(User currentUser) {

        Collection<User> users = this.userManager.getUsers();

        for (User u : users) {

            // Matching is by id, and observers receive the manager's instance u rather than the
            // argument. If no id matches, the loop ends and the exception below is thrown.
            if (u.getId().equals(currentUser.getId())) {

                this.preferencesManager.setCurrentUserId(currentUser.getId());
                // User observers fire before the owner selection for this user is restored, so any
                // owner notification follows the user notification.
                this.userChangedObserverSubject.invoke(u);

                // Restore the previously selected owner account, if it still exists.
                String ownerId = this.preferencesManager.getCurrentOwnerId(u.getId());

                if (ownerId != null) {
                    // Restoring an owner that still exists calls setCurrentOwnerId with the same
                    // id. This saves the id again and notifies owner observers even though the
                    // value is unchanged.
                    for (Owner owner : u.getOwnerAccounts()) {
                        if (owner.getId().equals(ownerId)) {
                            this.setCurrentOwnerId(owner.getId());
                            return null;
                        }
                    }
                }

                // If we arrive here, the owner id did not exist, are null, or the owner account is not there anymore.
                this.setFirstOwnerAsCurrentOwner(u);

                return null;
            }
        }
        throw new IllegalStateException("This user is not signed in");
    }

    @Override
    public Void setCurrentOwnerId(String ownerId) {
        // Requires that some user resolves. With no users at all this throws. A null ownerId is
        // accepted and clears the selection.
        User currentUser = this.getCurrentUser();
        if (currentUser == null) {
            throw new IllegalStateException("User must be selected, before owner can be selected");
        }

        this.preferencesManager.setCurrentOwnerId(currentUser.getId(), ownerId);
        this.ownerChangedObserverSubject.invoke(ownerId);

        return null;
    }

    private void setFirstOwnerAsCurrentOwner(User user) {

        Collection<Owner> owners = user.getOwnerAccounts();
        if (owners == null || owners.size() == 0) {
            Log.e(TAG, "This user has no owner accounts");
            return;
        }

        Owner firstOwner = owners.iterator().next();

        this.setCurrentOwnerId(firstOwner.getId());
    }

    @Override
    public Observable<User> getUserChangedObservable() {
        return this.userChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<String> getOwnerChangedObservable() {
        return this.ownerChangedObserverSubject.getObservable();
    }

}
