/*
 * Builds request decorators. It wraps an async HTTP executor or a WebSocket factory so that an
 * interceptor edits each request before the call is delegated, and it creates interceptors that
 * prepend headers to a request. The default-headers interceptor combines a one-line JSON
 * client-info header with an Accept-Language header taken from the default locale. Interceptors
 * change the request object they receive, so the caller's request carries the added headers
 * afterwards.
 */
package net.dalsalix.mc.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.WebSocket;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.utils.Func1;

public class HttpUtils {

    private static final String CLIENT_INFO_HEADER_NAME = "x-tapkey-client";

    /**
     * Returns an AsyncHttpRequestExecutor which first invokes an HttpRequestInterceptor
     * and then delegates to the specified AsyncHttpRequestExecutor.
     */
    public static AsyncHttpRequestExecutor applyRequestInterceptor(
            AsyncHttpRequestExecutor next,
            HttpRequestInterceptor interceptor) {

        // A null interceptor returns the executor itself rather than a wrapper.
        if(interceptor == null) {
            return next;
        }

        return (HttpRequest httpRequest, CancellationToken cancellationToken) -> {
            // The interceptor runs synchronously on the caller's thread, before the inner executor
            // sees the request.
            interceptor.intercept(httpRequest);
            return next.executeRequestAsync(httpRequest, cancellationToken);
        };
    }

    /**
     * Returns an WebSocketFactory which first invokes an HttpRequestInterceptor
     * and then delegates to the specified WebSocketFactory.
     */
    public static WebSocketFactory applyRequestInterceptor(
            WebSocketFactory next,
            HttpRequestInterceptor interceptor) {

        // A null interceptor returns the factory itself rather than a wrapper.
        if(interceptor == null) {
            return next;
        }

        return (HttpRequest httpRequest, WebSocket.Listener wsListener, Integer timeoutMilliseconds) -> {
            interceptor.intercept(httpRequest);
            return next.create(httpRequest, wsListener, timeoutMilliseconds);
        };
    }

    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(List<HttpHeader> headers) {
        // The same list object goes to every request. Because the lambda captures it by reference,
        // later changes to the list appear in later requests.
        return buildRequestInterceptorFromHeaders((HttpRequest rq) -> headers);
    }

    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(
            Func1<HttpRequest, List<HttpHeader>, RuntimeException> headerBuilder) {

        // The builder is checked once, here, when the interceptor is created rather than per
        // request.
        if(headerBuilder == null) {
            throw new IllegalArgumentException();
        }

        return (HttpRequest httpRequest) -> {

            // A null result leaves the request's headers untouched.
            List<HttpHeader> newHeader = headerBuilder.invoke(httpRequest);

            if(newHeader != null) {

                // Builder headers come first, then the request's own. For example, builder [A] and
                // request [B] give [A, B]. The request gets a new list, and its old list is not
                // modified. With HttpRequestExecutorImpl, which sets headers in list order, the
                // request's own header of the same name wins.
                List<HttpHeader> mergedList = new ArrayList<>(newHeader);

                if(httpRequest.getHttpHeaders() != null) {
                    mergedList.addAll(httpRequest.getHttpHeaders());
                }

                httpRequest.setHttpHeaders(mergedList);
            }
        };
    }

    public static HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(
            String clientIdentifier,
            String clientVersion,
            String osVersion,
            int apiLevel,
            String deviceType) {

        // Newlines, carriage returns and tabs are removed so the JSON stays a single header line
        // even if the serializer formats it across lines.
        String rawClientInfo = GsonUtils.toJson(new ClientInfo(
                clientIdentifier,
                clientVersion,
                osVersion,
                apiLevel,
                deviceType))
                .replaceAll("[\n\r\t]", "");

        HttpHeader clientInfoHeader = new HttpHeader(CLIENT_INFO_HEADER_NAME, rawClientInfo);

        // The default locale is read once when the interceptor is built, so later locale changes
        // do not reach requests.
        HttpHeader acceptLanguageHeader = new HttpHeader(
                "Accept-Language",
                buildLocaleStr(Locale.getDefault()));

        return HttpUtils.buildRequestInterceptorFromHeaders(Arrays.asList(
                clientInfoHeader,
                acceptLanguageHeader));
    }

    /**
     * For example, language "de" with country "AT" gives "de-AT", and language "fr" with no
     * country gives "fr".
     */
    private static String buildLocaleStr(Locale locale) {
        if (locale == null) {
            return null;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        if(country == null || "".equals(locale.getCountry()))
            return language;

        return language + "-" + country;
    }
}
