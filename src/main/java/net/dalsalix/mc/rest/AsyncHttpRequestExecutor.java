/*
 * Contract for executing an HttpRequest asynchronously, yielding the HttpResponse as a Promise and
 * accepting a cancellation token.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;

/**
 * Asynchronous http request executor.
 */
public interface AsyncHttpRequestExecutor {

    Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken);

}
