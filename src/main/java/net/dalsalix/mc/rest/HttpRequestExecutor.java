/*
 * Contract for executing an HttpRequest synchronously and returning its HttpResponse, given a
 * cancellation token.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.concurrent.CancellationToken;

/**
 * Base Http request executor.
 */
public interface HttpRequestExecutor {

    HttpResponse executeRequest(HttpRequest request, CancellationToken cancellationToken);

}
