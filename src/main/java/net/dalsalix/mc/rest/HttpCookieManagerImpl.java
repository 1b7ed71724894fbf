/*
 * Wraps a CookieStore as the app's CookieManager and builds, once in the constructor, an
 * HttpRequestInterceptor from a header supplier. For a given request, that supplier reads the
 * store's cookies for the request URL at that moment and turns them into a single Cookie header.
 */
package net.dalsalix.mc.rest;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.manager.CookieManager;
import net.dalsalix.mc.utils.Log;

public class HttpCookieManagerImpl implements CookieManager {

    private static final String TAG = HttpCookieManagerImpl.class.getSimpleName();

    private final CookieStore cookieStore;
    private final HttpRequestInterceptor httpRequestInterceptor;

    public HttpCookieManagerImpl(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        this.httpRequestInterceptor = HttpUtils.buildRequestInterceptorFromHeaders((HttpRequest request) -> this.getCookieHeaders(request.getUri()));
    }

    @Override
    public boolean removeAll() {
        return this.cookieStore.removeAll();
    }

    @Override
    public HttpRequestInterceptor getHttpRequestInterceptor() {
        return this.httpRequestInterceptor;
    }


    /**
     * @param requestUrl The url we need cookies for.
     */
    private List<HttpHeader> getCookieHeaders(String requestUrl) {
        List<HttpHeader> result = new ArrayList<>();

        try {
            StringBuilder cookieHeaderBuilder = new StringBuilder();

            boolean firstCookie = true;
            // Cookies are joined as name=value pairs separated by "; ", so a=1 and b=2 give "a=1;
            // b=2".
            for (HttpCookie c : this.cookieStore.get(new URI(requestUrl))) {
                if (!firstCookie) {
                    cookieHeaderBuilder.append("; ");
                } else {
                    firstCookie = false;
                }

                cookieHeaderBuilder.append(c.getName()).append("=").append(c.getValue());
            }

            // The header is added with an empty value even when the store has no cookies; only an
            // unparsable URL yields no header.
            result.add(new HttpHeader("Cookie", cookieHeaderBuilder.toString()));
        } catch (URISyntaxException e) {
            Log.e(TAG, "parsing url failed", e);
        }

        return result;
    }
}
