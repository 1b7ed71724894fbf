/*
 * Wraps an async executor to retry after a 401. When the first response has status 401, it calls
 * the user manager's re-authentication handler. If that handler reports true, the same request
 * object is sent once more through the inner executor. The result of that retry is returned as it
 * is, so a second 401 is not retried again. If re-authentication does not succeed, the original
 * 401 response is returned.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.UserManager;
import net.dalsalix.mc.utils.Log;

public class ReAuthenticationHttpRequestExecutor implements AsyncHttpRequestExecutor {

    private final static String TAG = ReAuthenticationHttpRequestExecutor.class.getSimpleName();
    private final static boolean DEBUG = false;

    private final AsyncHttpRequestExecutor innerExecutor;
    private final UserManager.ReAuthenticationHandler reAuthenticationHandler;

    public ReAuthenticationHttpRequestExecutor(
            AsyncHttpRequestExecutor innerExecutor,
            UserManager userManager) {

        this.innerExecutor = innerExecutor;
        // The handler is fetched once, at construction, and reused for every request.
        this.reAuthenticationHandler = userManager.getReAuthenticationHandler();
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(HttpRequest httpRequest, CancellationToken cancellationToken) {

        return innerExecutor
                .executeRequestAsync(httpRequest, cancellationToken)
                .continueAsyncOnUiWithAsyncResult(httpResponseResult -> {
                    final HttpResponse httpResponse = httpResponseResult.get();
                    // Responses with any status other than 401 pass straight through.
                    if (httpResponse.getStatusCode() == 401) {
                        return reAuthenticationHandler.invoke(cancellationToken).continueAsyncOnUiWithAsyncResult(successResult -> {
                            Boolean success = successResult.get();
                            // A null or false result counts as a failed re-authentication.
                            if (success != null && success) {
                                return innerExecutor.executeRequestAsync(httpRequest, cancellationToken);
                            } else {
                                Log.e(TAG, "executeRequestAsync: re authentication failed");
                                return Async.PromiseFromResult(httpResponse);
                            }

                        });
                    }
                    return Async.PromiseFromResult(httpResponse);
                });
    }

}
