/*
 * Wraps a synchronous executor and logs at debug level. It logs the method and URI when a request
 * starts, and the status code or exception message with elapsed milliseconds when it ends. The
 * response or exception is passed on unchanged.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.utils.Log;

public class LoggingHttpRequestExecutor implements HttpRequestExecutor {

    private final String TAG = LoggingHttpRequestExecutor.class.getSimpleName();
    private final HttpRequestExecutor inner;

    public LoggingHttpRequestExecutor(HttpRequestExecutor inner) {
        this.inner = inner;
    }

    @Override
    public HttpResponse executeRequest(HttpRequest request, CancellationToken ct) {

        // Wall-clock time, so a system clock change during the request distorts the measured
        // duration.
        long startTime = System.currentTimeMillis();

        try {
            Log.d(TAG, "Request " + request.getMethod() + " '" + request.getUri() + "' started.");

            HttpResponse response = inner.executeRequest(request, ct);

            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            Log.d(TAG, "Request " + request.getMethod() + " '" + request.getUri() + "' completed with code " + response.getStatusCode() + " after " + elapsedTime + "ms.");

            return response;

        } catch (Exception e) {
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            Log.d(TAG, "Request " + request.getMethod() + " '" + request.getUri() + "' completed with exception '" + e.getMessage() + "' after " + elapsedTime + "ms.");

            throw e;
        }
    }
}
