/*
 * Keeps HTTP cookies in an in-memory map keyed by host and mirrors each change to one DAO
 * partition, stored as one JSON string per host. On load and on add, cookies are also pushed into
 * the Android WebView cookie manager so web views share them. The constructor reloads the DAO
 * contents into the cache and the WebView, while add and remove rewrite the whole serialized map
 * for the affected host. Cache access is guarded by synchronizing on the store instance.
 */
package net.dalsalix.mc.rest;

import android.webkit.CookieManager;

import com.google.gson.reflect.TypeToken;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.utils.Log;

/**
 * Persistent cookie store that persists cookies across app restarts using the provided data context.
 */
public class AndroidPersistentCookieStore implements CookieStore {

    private static final String TAG = AndroidPersistentCookieStore.class.getSimpleName();

    /**
     * A single partition holds every cookie entry, so removeAll can drop them all with one
     * deletePartition call.
     */
    private static final String PARTITION_KEY = "";

    /**
     * Keys are normalized by getEffectiveURI. Each inner map is keyed by cookie name, so a cookie
     * replaces any earlier one of the same name for that host.
     */
    private final Map<URI, Map<String, HttpCookie>> cache = new HashMap<>();

    private final Dao<String> cookieDao; // value = serialised cookies for one uri.
    private final CookieManager webkitCookieManager;

    public AndroidPersistentCookieStore(DataContext dataContext) {
        this.cookieDao = dataContext.getCookieDao();
        this.webkitCookieManager = CookieManager.getInstance();

        // Load data from dao.
        Iterable<String> keys = cookieDao.getAllKeys(PARTITION_KEY);

        // Entries whose key is not a valid URI, or whose value fails to deserialize, are logged
        // and skipped, so one bad row does not block the rest.
        for (String uriString : keys) {
            URI uri;

            try {
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                Log.e(TAG, "parsing uri failed", e);
                continue;
            }

            String data = cookieDao.get(PARTITION_KEY, uriString);

            Map<String, HttpCookie> map;
            try {
                map = this.deserialize(data);
            } catch (Exception e) {
                Log.e(TAG, "deserialize cookie failed", e);
                continue;
            }

            cache.put(uri, map);

            for (HttpCookie cookie : map.values()) {
                if (this.webkitCookieManager != null) {
                    // A cookie without a domain belongs to the host it was stored for.
                    String domain = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
                    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + domain;
                    // The domain is used both as the URL argument and inside the cookie string;
                    // add builds the same string format.
                    this.webkitCookieManager.setCookie(domain, cookieString);
                }
            }
        }
    }

    private String serialize(Map<String, HttpCookie> map) {
        return GsonUtils.toJson(map);
    }

    private Map<String, HttpCookie> deserialize(String value) {
        return GsonUtils
                .getInstance()
                .fromJson(value, new TypeToken<Map<String, HttpCookie>>() {
                }.getType());
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // Normalizing first makes add, get and remove address the same cache entry for any URL on
        // the same host.
        uri = getEffectiveURI(uri);

        synchronized (this) {
            // Create the cookie map for this uri, if missing
            if (!cache.containsKey(uri)) {
                cache.put(uri, new HashMap<>());
            }

            cache.get(uri).put(cookie.getName(), cookie);

            // The whole map for this host is rewritten, not just the new cookie.
            this.cookieDao.save(PARTITION_KEY, uri.toString(), this.serialize(cache.get(uri)));

            // Sadly we have to set the cookie to allow webViews to pick it up.
            if (this.webkitCookieManager != null) {
                // Setting cookies alone is not enough.
                // We need to provide the domain as part of the whole cookie string. A cookie
                // without a domain belongs to the host it is stored for.
                String domain = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + domain;
                this.webkitCookieManager.setCookie(domain, cookieString);
            }

        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        uri = getEffectiveURI(uri);

        Map<String, HttpCookie> map;
        List<HttpCookie> cookies;

        synchronized (this) {
            map = cache.get(uri);

            // Copying under the lock lets the expiry filtering below work on a private list and
            // leaves the cache unchanged.
            cookies = (map == null)
                   ? new ArrayList<>()
                   : new ArrayList<>(map.values());
        }

        // Expired cookies are left out, so they are no longer sent.
        for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext(); ) {
            // Expired cookies are only hidden from the result; they remain in the cache and in the
            // DAO.
            if (it.next().hasExpired()) {
                it.remove();
            }
        }
        return cookies;
    }


    @Override
    public List<HttpCookie> getCookies() {
        // Unlike get, this applies no expiry filtering.
        ArrayList<HttpCookie> ret = new ArrayList<>();

        synchronized (this) {
            for (Map<String, HttpCookie> v : this.cache.values()) {
                ret.addAll(v.values());
            }
        }

        return ret;
    }

    @Override
    public List<URI> getURIs() {
        synchronized (this) {
            return new ArrayList<>(cache.keySet());
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        uri = this.getEffectiveURI(uri);

        synchronized (this) {

            if (!cache.containsKey(uri)) {
                return false;
            }

            Map<String, HttpCookie> map = cache.get(uri);
            if (map == null) {
                return false;
            }

            // Removal is by name only, and the method returns true whether or not a cookie of that
            // name was present.
            map.remove(cookie.getName());

            this.cookieDao.save(PARTITION_KEY, uri.toString(), this.serialize(cache.get(uri)));

            return true;
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (this) {
            // DAO, cache and WebView cookies are cleared together under the lock.
            this.cookieDao.deletePartition(PARTITION_KEY);
            this.cache.clear();

            // Remove all cookies.
            if (this.webkitCookieManager != null) {
                this.webkitCookieManager.removeAllCookie();
            }
        }

        return true;
    }

    private URI getEffectiveURI(URI uri) {
        URI effectiveURI;
        try {
            effectiveURI = new URI("http", uri.getHost(), null, null, null);
        } catch (URISyntaxException e) {
            effectiveURI = uri;
        }
        return effectiveURI;
    }
}
