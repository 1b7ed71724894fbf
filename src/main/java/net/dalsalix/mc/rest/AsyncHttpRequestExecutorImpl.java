/*
 * Adapts a blocking HttpRequestExecutor to the asynchronous interface by running each request
 * through Async.executeAsync.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;

public class AsyncHttpRequestExecutorImpl implements AsyncHttpRequestExecutor {
    private final HttpRequestExecutor requestHandler;

    public AsyncHttpRequestExecutorImpl(HttpRequestExecutor requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken ct) {
        // The same token is passed to the blocking call, so cancellation is left to the wrapped
        // executor.
        return Async.executeAsync(() -> this.requestHandler.executeRequest(request, ct));
    }
}
