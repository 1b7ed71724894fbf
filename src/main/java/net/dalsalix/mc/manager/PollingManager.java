/*
 * Runs at most one poll at a time for remote configuration and notifications, and folds calls that
 * arrive mid-poll into a single follow-up. poll starts the config update, the notification poll,
 * or both, depending on the requested priorities. A call made while a poll is running only records
 * what to fetch. When the running poll completes, its UI continuation clears the busy flag and
 * replays the recorded request. A NotificationAvailable cloud message triggers a full poll through
 * the same path, so pushes and explicit calls share the same coalescing state.
 */
package net.dalsalix.mc.manager;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CloudMessage;

public class PollingManager {
    private static final String TAG = PollingManager.class.getSimpleName();
    public static final String EXTRA_WHAT = "what";
    private static final String WHAT_NOTIFICATIONS = "notifications";
    public static final String WHAT_CONFIG = "config";

    private final ConfigManager configManager;
    private final NotificationManager notificationManager;
    private boolean requestActive = false;
    private boolean requestWaiting = false;
    /**
     * null here means poll everything; once it is null it stays null until the next poll starts,
     * because the merge step below only adds to a non-null set.
     */
    private Set<String> requestWaitingFor;

    public PollingManager(
            final ConfigManager configManager,
            final NotificationManager notificationManager,
            final CloudMessagingManager cloudMessagingManager) {
        this.configManager = configManager;
        this.notificationManager = notificationManager;

        if (cloudMessagingManager != null) {
            cloudMessagingManager.getAsyncMessageObservable().addObserver(
                    cloudMessage -> {
                        if (cloudMessage.getEventType() != CloudMessage.CloudMessageEventType.NotificationAvailable) {
                            // Messages of any other event type resolve to false at once; a
                            // notification message also resolves to false, once its poll
                            // completes.
                            return Async.PromiseFromResult(false);
                        }

                        return this.handleCloudMessage().asConst(false);
                    });
        }
    }

    public Promise<Void> poll(
            Set<String> priorities,
            final CancellationToken cancellationToken) {
        if (this.requestActive) {
            // A request is already running; remember what to poll once it has finished.
            this.requestWaiting = true;
            // Merge example while a poll runs: poll({config}) leaves {config}, a later
            // poll({notifications}) makes it {config, notifications}, and poll(null) widens it to
            // everything.
            if (priorities == null) {
                this.requestWaitingFor = null;
            } else if (this.requestWaitingFor != null) {
                this.requestWaitingFor.addAll(priorities);
            }
            // The queued work is not awaited: this promise resolves immediately, before the
            // recorded poll runs.
            return Async.PromiseFromResult(null);
        }
        this.requestActive = true;
        this.requestWaiting = false;
        // A fresh empty, non-null set lets calls that arrive during this poll add their priorities
        // to it.
        this.requestWaitingFor = new HashSet<>();

        final List<Promise<?>> requests = new ArrayList<>();
        // null priorities request both sources; otherwise only the sources named by WHAT_CONFIG
        // and WHAT_NOTIFICATIONS are requested. Only the config update receives the cancellation
        // token.
        if (priorities == null || priorities.contains(WHAT_CONFIG)) {
            requests.add(this.configManager.updateConfigAsync(cancellationToken));
        }
        if (priorities == null || priorities.contains(WHAT_NOTIFICATIONS)) {
            requests.add(this.notificationManager.pollForNotificationsAsync());
        }
        return Async
                .whenAll(requests)
                .asVoid()
                .continueAsyncOnUiWithAsyncResult(
                        result -> {
                            // Failures are logged and swallowed, so the busy flag is still cleared
                            // and a queued request still runs.
                            try {
                                result.get();
                            } catch (final Exception ex) {
                                net.dalsalix.mc.utils.Log.e(TAG, "Error while polling for notifications.", ex);
                            }

                            this.requestActive = false;
                            if (this.requestWaiting) {
                                // Replays the merged request with the same token; requestActive is
                                // already false, so this call starts a fresh poll instead of
                                // queuing again.
                                return this.poll(this.requestWaitingFor, cancellationToken);
                            }
                            return Async.PromiseFromResult(null);
                        }
                );
    }

    private Promise<Void> handleCloudMessage() {

        // Polls both sources; if a poll is already running, this only queues a full poll and the
        // log below fires before that poll has run.
        return
                this.poll(null, CancellationTokens.None)
                        .continueOnUiWithAsyncResult(
                                result -> {
                                    Log.i(TAG, "Polling for notifications finished");

                                    try {
                                        result.get();
                                    } catch (final Exception ex) {
                                        Log.e(TAG, "Couldn't poll for notifications.", ex);
                                    }
                                    return null;
                                }
                        );
    }
}
