/*
 * Wraps another Dao with a bounded LRU cache of single-item lookups keyed by partition and key;
 * saves and deletes go to both cache and delegate, bulk reads bypass the cache, and partition
 * deletes or upgrades empty it fully.
 */
package net.dalsalix.mc.dao;

import android.net.Uri;
import android.util.LruCache;

import java.util.List;
import java.util.Set;

import net.dalsalix.mc.utils.Holder;

/**
 * Implementation of a caching data wrapper around another data store.
 */
public class CachingDao<T> implements Dao<T> {

    private final Dao<T> delegate;

    /**
     * Values are wrapped in a Holder so a null result from the delegate can be cached too, since
     * LruCache rejects null values; a cached null then answers later gets without reaching the
     * delegate.
     */
    private final LruCache<String, Holder<T>> cache;

    public CachingDao(Dao<T> delegate, int cacheMaxSize) {
        this.delegate = delegate;
        this.cache = new LruCache<>(cacheMaxSize);
    }

    @Override
    public T get(String partition, String key) {
        String cacheKey = cacheKey(partition, key);
        Holder<T> cacheHolder = cache.get(cacheKey);
        if (cacheHolder != null) {
            return cacheHolder.value;
        }
        else {
            T result = delegate.get(partition, key);
            cache.put(cacheKey, new Holder<>(result));
            return result;
        }
    }

    private String cacheKey(String partition, String key) {
        // Encoding the partition escapes any ';' in it, so partition "a;b" with key "c" gives
        // "a%3Bb;c" while partition "a" with key "b;c" gives "a;b;c".
        return Uri.encode(partition) + ";" + key;
    }

    @Override
    public void save(String partition, String key, T data) {
        String cacheKey = cacheKey(partition, key);
        delegate.save(partition, key, data);
        cache.put(cacheKey, new Holder<>(data));
    }

    @Override
    public void delete(String partition, String key) {
        String cacheKey = cacheKey(partition, key);
        cache.remove(cacheKey);
        delegate.delete(partition, key);
    }

    @Override
    public void deletePartition(String partition) {
        // No "deletePartitionFromCache" in LruCache.
        cache.evictAll();
        delegate.deletePartition(partition);
    }

    @Override
    public List<T> getAll(String partition) {
        return delegate.getAll(partition);
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        return delegate.getAllKeys(partition);
    }

    @Override
    public void upgrade(int oldVersion) {
        // Upgrades might have changed preference values.
        // Clear the cache fully to ensure that no stale values exist.
        cache.evictAll();
        delegate.upgrade(oldVersion);
    }
}
