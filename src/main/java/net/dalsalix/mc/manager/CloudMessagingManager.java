/*
 * Exposes cloud messaging: an async token fetch, a release notice, and observables that report
 * token changes and incoming messages.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.utils.AsyncObservable;

public interface CloudMessagingManager {
    Promise<String> getCloudMessagingTokenAsync();

    void cloudMessagingTokenReleased();

    AsyncObservable<String> getAsyncTokenChangedObservable();

    AsyncObservable<CloudMessage> getAsyncMessageObservable();
}
