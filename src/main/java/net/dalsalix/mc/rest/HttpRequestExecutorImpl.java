/*
 * Sends one HTTP request synchronously over HttpURLConnection. It opens a connection for the
 * request's URI, applies the method, headers, timeouts and an optional SSL socket factory, writes
 * the body, and reads the whole response into memory. Cancellation works through a callback
 * registered on the token that disconnects the connection, which ends a blocking write or read
 * with an IOException. That IOException is then reported as cancellation if the token was
 * cancelled. Checked exceptions leave executeRequest undeclared through rethrow.
 */
package net.dalsalix.mc.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokenRegistration;

public class HttpRequestExecutorImpl implements HttpRequestExecutor {

    /**
     * Timeouts in milliseconds: 3 seconds to establish the connection and 30 seconds of waiting on
     * a single read.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * May be null, in which case HTTPS connections keep their default socket factory.
     */
    private final SSLContext sslContext;

    public HttpRequestExecutorImpl(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public HttpResponse executeRequest(
            HttpRequest request,
            CancellationToken cancellationToken) {

        try {

            URL url = new URL(request.getUri());

            final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            if (urlConnection instanceof HttpsURLConnection || !"http".equals(url.getProtocol())) {
                HttpsURLConnection https = (HttpsURLConnection) urlConnection;
                // The custom socket factory is installed only when a context was supplied.
                if (sslContext != null)
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            String accept = request.getAccept();
            byte[] body = request.getBody();
            String contentType = request.getContentType();
            String acceptCharset = request.getAcceptCharset();

            // Any method without its own case here goes to the default branch and is sent as GET.
            switch (request.getMethod()) {
                case GET:
                    urlConnection.setRequestMethod("GET");
                    break;

                case PATCH:
                    urlConnection.setRequestMethod("PATCH");
                    break;

                case PUT:
                    urlConnection.setRequestMethod("PUT");
                    break;

                case POST:
                    urlConnection.setRequestMethod("POST");
                    break;

                case DELETE:
                    urlConnection.setRequestMethod("DELETE");
                    break;

                default:
                    urlConnection.setRequestMethod("GET");
                    break;
            }

            // These dedicated headers are set before the header list, and setRequestProperty
            // replaces an existing value, so a list entry with the same name wins.
            if (accept != null)
                urlConnection.setRequestProperty("Accept", accept);
            if (contentType != null)
                urlConnection.setRequestProperty("Content-Type", contentType);
            if (acceptCharset != null)
                urlConnection.setRequestProperty("Accept-Charset", acceptCharset);

            // Within the list, a later header with the same name overwrites an earlier one.
            if (request.getHttpHeaders() != null)
                for (HttpHeader header : request.getHttpHeaders())
                    urlConnection.setRequestProperty(header.getName(), header.getValue());

            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            // Throws SocketTimeoutException when exceeded.
            urlConnection.setReadTimeout(READ_TIMEOUT);

            // Redirects are not followed, so a 3xx status and its body are returned to the caller
            // as they are.
            urlConnection.setInstanceFollowRedirects(false);

            final int statusCode;

            // An already cancelled token fails here, before any body is written or a response is
            // requested.
            cancellationToken.throwIfCancellationRequested();

            // try-with-resources closes the registration once the response is read or an exception
            // leaves the block, so a later cancel no longer disconnects this connection.
            try (CancellationTokenRegistration cancelHandler = cancellationToken
                    .register(
                            () -> {
                                try {
                                    urlConnection.disconnect();
                                } catch (RuntimeException e) {
                                    // Ignore failures while disconnecting.
                                }
                            }, false)) {


                // setDoOutput must come before getOutputStream. A null body writes nothing, but an
                // empty array still opens the output stream.
                if (body != null) {
                    urlConnection.setDoOutput(true);
                    OutputStream out = urlConnection.getOutputStream();
                    out.write(body);
                    out.flush();
                    out.close();
                }

                // Blocks until the status line arrives, connecting first if no body was written.
                statusCode = urlConnection.getResponseCode();

                // getInputStream throws for error statuses such as 404 or 500, so the error stream
                // is read instead. The error stream can be null when there is no body, which gives
                // a response with a null body.
                InputStream in;
                try {
                    in = urlConnection.getInputStream();
                } catch (IOException ex) {
                    in = urlConnection.getErrorStream();
                }

                if (in == null)
                    return new HttpResponse(statusCode, null);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The response is read in 16 KiB chunks and gathered into a single array.
                byte[] buffer = new byte[16384];

                int count;
                while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();

                return new HttpResponse(statusCode, out.toByteArray());

            } catch (IOException ex) {
                // A failed write or read leaves the streams open, so the connection is released
                // here. If the IOException came from the disconnect triggered by cancelling,
                // cancellation is reported instead.
                urlConnection.disconnect();
                // Disconnect comes first so the connection is released even when the cancellation
                // exception is the one that escapes.
                cancellationToken.throwIfCancellationRequested();
                throw ex;
            }
        } catch (Throwable e) {
            // Runtime exceptions, errors and checked IOExceptions all pass through unchanged and
            // unwrapped.
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw rethrow(e) to end a path.
        throw (T) thrown;
    }
}
