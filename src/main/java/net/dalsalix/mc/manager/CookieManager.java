package net.dalsalix.mc.manager;

import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Manages the cookies of the service connections.
 */
public interface CookieManager {

    /**
     * Removes all stored cookies.
     */
    boolean removeAll();

    /**
     * Interceptor that adds the stored cookies to a request.
     */
    HttpRequestInterceptor getHttpRequestInterceptor();
}
