/*
 * Hook that edits an HttpRequest in place before it is sent.
 */
package net.dalsalix.mc.rest;

public interface HttpRequestInterceptor {

    void intercept(HttpRequest httpRequest);
}
