/*
 * Adapts Android's Uri.Builder to UriBuilder. The start string is used as an already-encoded path.
 * appendPath and appendQueryParameter have Uri.Builder encode their values, while
 * appendEncodedPath appends its segment unchanged. toString builds the URI each time it is called.
 */
package net.dalsalix.mc.rest;

import android.net.Uri;

public class UriBuilderImpl implements UriBuilder {

    private Uri.Builder builder;

    public UriBuilderImpl(String start) {

        this.builder = new Uri.Builder().encodedPath(start);
    }

    @Override
    public UriBuilderImpl appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    @Override
    public UriBuilderImpl appendEncodedPath(String encodedSegment) {
        builder.appendEncodedPath(encodedSegment);
        return this;
    }

    @Override
    public UriBuilderImpl appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
