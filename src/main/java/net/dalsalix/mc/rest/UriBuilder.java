/*
 * Fluent builder of a URI from path segments and query parameters.
 */
package net.dalsalix.mc.rest;

public interface UriBuilder {

    UriBuilder appendPath(String segment);
    UriBuilder appendEncodedPath(String encodedSegment);
    UriBuilder appendQueryParameter(String key, String value);
}
