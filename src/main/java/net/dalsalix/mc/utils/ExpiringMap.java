package net.dalsalix.mc.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * Represents a dictionary that can be observed and has an expiration time on
 * its items.
 *
 * Items that are "fixed" (see <see cref="FixItem"/> are not removed, until
 * they are "unfixed" again with <see cref="UnfixItem"/>.
 *
 * @tparam K The key type of the dictionary.
 * @tparam V The value type of the dictionary.
 */
public class ExpiringMap<K, V> {

    private static final String TAG = ExpiringMap.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * lastSeen holds a key exactly when innerMap does. A null timestamp marks that item as fixed.
     */
    private final Map<K, V> innerMap;
    private final Map<K, Long> lastSeen;

    private final ObserverSubject<Map<K,V>> observerSubject;

    private final long timeout;

    private Object timerHandle;

    /**
     * Creates a new expiring dictionary. The items time out after a given timespan.
     * @param timeoutMilliseconds The number of milliseconds, after which items
     *                            should time out.
     */
    public ExpiringMap(long timeoutMilliseconds) {
        this.timeout = timeoutMilliseconds;
        this.innerMap = new HashMap<>();
        this.lastSeen = new HashMap<>();
        this.observerSubject = new ObserverSubject<>();
    }

    /**
     * Fixes an item, so that it does not expire until it is being explicitly
     * unfixed.
     * @param key The key of the item that should be fixed.
     */
    public void fixItem(K key) {

        // Fixing an absent key is a no-op, so it cannot create a lastSeen entry without a value.
        if (!this.innerMap.containsKey(key)) {
            // Do nothing
            return;
        }

        this.lastSeen.put(key, null);
    }

    /**
     * Unfixes an item, so that its aging process starts anew.
     * @param key The key of the item that should be unfixed.
     */
    public void unfixItem(K key) {

        // Only present keys are touched. Unfixing an item that is not fixed also restarts its age.
        if (!this.lastSeen.containsKey(key)) {
            return;
        }

        this.lastSeen.put(key, System.currentTimeMillis());
    }

    /**
     * Puts a new item into the dictionary. If there is already an item with
     * the given key that is not fixed, its aging counter gets reset.
     *
     * If the item replaces an old item, the old item gets overwritten. The
     * observers are being notified.
     */
    public void put(K key, V value) {

        // Checked before inserting, so the timer starts only when the map goes from empty to
        // non-empty.
        boolean needTimer = this.innerMap.isEmpty();

        boolean containsKey = this.innerMap.containsKey(key);
        V oldValue = this.innerMap.get(key);

        this.innerMap.put(key, value);

        // A fixed item keeps its null timestamp when overwritten. A new or unfixed item's age
        // restarts.
        if (!containsKey || this.lastSeen.get(key) != null) {
            this.lastSeen.put(key, System.currentTimeMillis());
        }

        // Invoke observer, when there has a change occurred
        if (oldValue == null || !oldValue.equals(value)) {
            // A null old value, whether from an absent key or a stored null, always notifies. A
            // value equal by equals does not.
            this.observerSubject.invoke(this.asMap());
        }

        // If the scheduler refuses the post, RejectedExecutionException surfaces here after the
        // item is stored and observers have been notified.
        if (needTimer) {
            this.startTimer();
        }
    }

    /**
     * Gets an item that is identified by its key.
     * @param key The key of the item to get.
     * @return Returns the item or null, in case the item is not found.
     */
    public V get(K key) {
        return this.innerMap.get(key);
    }

    /**
     * Removes a item.
     * @param key The key of the item to remove.
     */
    public void remove(K key) {
        // Observers fire only when a key was actually removed.
        if (this.innerMap.containsKey(key)) {
            this.innerMap.remove(key);
            this.lastSeen.remove(key);

            this.observerSubject.invoke(this.asMap());
        }

        // Runs even when the key was absent, so an empty map never keeps its timer.
        if (this.innerMap.isEmpty()) {
            this.stopTimer();
        }
    }

    /**
     * Removes all items from this dictionary, regardless of the fixation
     * status.
     */
    public void clear() {
        // Observers fire even if the map was already empty.
        this.innerMap.clear();
        this.lastSeen.clear();
        this.stopTimer();

        this.observerSubject.invoke(this.asMap());
    }

    /**
     * Returns a snapshot of the backing map.
     */
    public Map<K, V> asMap() {
        // A copy, so changes to it never reach this map.
        return new HashMap<>(this.innerMap);
    }

    /**
     * Returns an observable for this map. The observable is triggered, when
     * the map changes (items removed or added) by some other means.
     *
     * Please note, it is only triggered, when the backing map object actually
     * changes. Don't fiddle with values themselves.
     */
    public Observable<Map<K,V>> getObservable() {
        return this.observerSubject.getObservable();
    }

    /**
     * Runs cleanUp on the scheduler current for the calling thread, every timeout ms. The first
     * check comes one timeout after start, so an item lives between about one and two timeouts.
     */
    private void startTimer() {

        if (this.timerHandle != null)
            return;

        final AsyncScheduler scheduler = AsyncSchedulers.current();
        // A fresh token for each start. A pending run whose token no longer matches exits without
        // cleanup or rescheduling, which is how stopTimer cancels.
        final Object localTimerHandle = new Object();
        this.timerHandle = localTimerHandle;

        boolean posted = scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localTimerHandle != ExpiringMap.this.timerHandle) {
                    return;
                }

                ExpiringMap.this.cleanUp();
                // Rescheduled after cleanUp. If cleanUp emptied the map, the handle is already
                // null and the next run exits.
                scheduler.postDelayed(this, ExpiringMap.this.timeout);
            }
        }, this.timeout);

        if (!posted) {
            throw new RejectedExecutionException();
        }
    }

    /**
     * Only drops the handle. An already posted run still fires once, then returns.
     */
    private void stopTimer() {

        if (this.timerHandle == null) {
            return;
        }

        this.timerHandle = null;
    }

    private void cleanUp() {

        long currentTimestamp = System.currentTimeMillis();

        // Iterates a copy because remove mutates lastSeen during the loop.
        for (Map.Entry<K, Long> expiredEntity : new HashSet<Map.Entry<K, Long>>(this.lastSeen.entrySet())) {

            // Don't consider fixed items.
            if (expiredEntity.getValue() == null) {
                continue;
            }

            // Expires only when strictly older than the timeout. With a timeout of 5000 and last
            // seen at 1000, a check after 6000 removes it.
            if (expiredEntity.getValue() + this.timeout < currentTimestamp) {
                // timed out
                this.remove(expiredEntity.getKey());
            }
        }

    }
}
