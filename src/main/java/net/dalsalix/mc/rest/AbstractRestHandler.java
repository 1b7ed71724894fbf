/*
 * Turns a URL, method and payload into an HttpRequest, runs it through the injected asynchronous
 * executor and maps the response into a typed result or a TkException. Subclasses supply the body
 * encoding through addSpecificRequestData and the decoding through parseContent. parseContent is
 * used both for successful payloads and for error bodies. Transport failures are logged and
 * rethrown as ServerCommunicationException.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.ServerCommunicationException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.utils.Log;

public abstract class AbstractRestHandler implements RestHandler {

    private static final String TAG = AbstractRestHandler.class.getSimpleName();
    private final AsyncHttpRequestExecutor asyncHttpRequestExecutor;

    public AbstractRestHandler(AsyncHttpRequestExecutor asyncHttpRequestExecutor) {
        this.asyncHttpRequestExecutor = asyncHttpRequestExecutor;
    }

    protected abstract <TIn> HttpRequest addSpecificRequestData(HttpRequest request, TIn content);

    protected abstract <TOut> TOut parseContent(byte[] content, Type tOutType);

    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(String requestUrl,
                                                    HttpRequest.HttpMethod method,
                                                    TIn content,
                                                    Class<TOut> outputType,
                                                    CancellationToken cancellationToken) {
        // The cast matters: without it, overload resolution would pick this same Class overload
        // again and recurse without end.
        return executeRequest(requestUrl, method, content, (Type) outputType, cancellationToken);
    }

    @Override
    @SuppressWarnings("unchecked") // parseContent
    public <TIn, TOut> Promise<TOut> executeRequest(String requestUrl,
                                                    HttpRequest.HttpMethod method,
                                                    TIn content,
                                                    Type outputType,
                                                    CancellationToken cancellationToken) {

        // URI and method are set after the subclass hook, so they override anything the hook put
        // there.
        HttpRequest request = this.addSpecificRequestData(new HttpRequest(), content)
                .setUri(requestUrl)
                .setMethod(method);

        return asyncHttpRequestExecutor
                .executeRequestAsync(request, cancellationToken)

                // Exception handling
                .catchOnUi((Exception e) -> {
                    Log.e(TAG, "executing request failed", e);
                    // Transport failures surface as ServerCommunicationException, distinct from
                    // the TkException raised for HTTP error statuses below.
                    throw new ServerCommunicationException(e);
                })

                // Result handling.
                .continueOnUi((HttpResponse response) -> {

                    int statusCode = response.getStatusCode();

                    // Any status of 300 or more, redirects included, is treated as an error.
                    if (statusCode >= 300) {

                        TkErrorDescriptor error = null;
                        // This is the fallback code when the body holds no usable error
                        // descriptor: 401 maps to Unauthorized, and any other error status, such
                        // as 404 or 500, maps to ServerError.
                        String defaultErrorCode = RestErrorCodes.ServerError;
                        if (statusCode == 401) {
                            defaultErrorCode = RestErrorCodes.Unauthorized;
                        }

                        try {
                            byte[] errorContent = response.getData();
                            error = errorContent != null ? this.parseContent(errorContent, TkErrorDescriptor.class) : null;
                            // A descriptor without an error code counts as unparsable, and parse
                            // failures are swallowed, so the fallback below still applies.
                            if (error != null && error.getErrorCode() == null) {
                                error = null;
                            }
                        } catch (Exception e) {
                            // ignore;
                        }

                        if (error != null) {
                            throw new TkException(error);
                        }

                        String debugMessage = "REST " + method + " call to '" + requestUrl + "' returned response: " +
                                statusCode + " " +
                                (response.getData() != null ? new String(response.getData()) : "null");
                        // The fallback carries the raw body text twice: once inside the debug
                        // message with method, URL and status, and once on its own. For example, a
                        // 401 with body "denied" yields code Unauthorized and message "REST
                        // <method> call to '<url>' returned response: 401 denied".
                        error = new TkErrorDescriptor(defaultErrorCode, debugMessage, response.getData() != null ? new String(response.getData()) : null);

                        throw new TkException(error);
                    }

                    // 204 returns null without calling parseContent, since there is no body to
                    // decode.
                    if (statusCode == 204) {
                        return null; // no content.
                    }

                    return parseContent(response.getData(), outputType);
                });
    }
}
