/*
 * Adapts the nv-websocket-client library to the app's WebSocket and WebSocket.Listener types.
 * create builds a library socket for the request URI, with an optional SSLContext and the request
 * headers. It passes connect, disconnect, error and text-message events on to the listener. It
 * returns a thin wrapper whose connect starts the handshake in the background, so outcomes arrive
 * only through the listener.
 */
package net.dalsalix.mc.relay;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Log;

public class AndroidWebSocketFactory implements WebSocketFactory
{
    private static final String LOG_TAG = AndroidWebSocketFactory.class.getSimpleName();

    /**
     * May be null, in which case the library's default SSL setup is kept.
     */
    private final SSLContext sslContext;

    public AndroidWebSocketFactory(SSLContext sslContext)
    {
        this.sslContext = sslContext;
    }

    @Override
    @SneakyThrows
    public WebSocket create(HttpRequest request, final WebSocket.Listener webSocketListener, final Integer soTimeoutMs)
    {
        com.neovisionaries.ws.client.WebSocketFactory factory = new com.neovisionaries.ws.client.WebSocketFactory();
        if (sslContext != null)
            factory.setSSLContext(sslContext);
        final com.neovisionaries.ws.client.WebSocket inner = factory.createSocket(request.getUri());
        // A null header list adds nothing. Otherwise each header is added in list order.
        if (request.getHttpHeaders() != null)
        {
            for (HttpHeader header : request.getHttpHeaders())
                inner.addHeader(header.getName(), header.getValue());
        }

        inner.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                webSocketListener.onConnect();
                // The read timeout is set only after onConnect has run, and only when one was
                // given. A null value leaves the socket's setting as it is.
                if (soTimeoutMs != null)
                    websocket.getSocket().setSoTimeout(soTimeoutMs);
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket, com.neovisionaries.ws.client.WebSocketException exception) {
                // The library has already passed this failure to onError, which tells the listener
                // (connect failures and later socket errors both map to NetworkRelatedError).
                Log.i(LOG_TAG, "Couldn't connect to web socket.", exception);
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                // When the server sent no close frame, the listener gets code -1 and a null
                // reason.
                webSocketListener.onDisconnect(
                    serverCloseFrame == null ? -1 : serverCloseFrame.getCloseCode(),
                    serverCloseFrame == null ? null : serverCloseFrame.getCloseReason());
            }

            @Override
            public void onError(com.neovisionaries.ws.client.WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause) {
                Log.i(LOG_TAG, "Web socket error.", cause);
                // Every library error is reduced to NetworkRelatedError, so details reach only the
                // log.
                webSocketListener.onError(ValidityError.NetworkRelatedError);
            }

            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
                webSocketListener.onMessage(text);
            }

            @Override
            public void handleCallbackError(com.neovisionaries.ws.client.WebSocket websocket, Throwable cause) throws Exception {
                Log.e(LOG_TAG, "Unhandled exception in web socket callback.", cause);
                // After logging, the adapter's default handling still runs.
                super.handleCallbackError(websocket, cause);
            }
        });

        return new WebSocket() {
            @Override
            public void connect() {
                // Returns at once. Success or failure arrives later through onConnected or the
                // error callbacks.
                inner.connectAsynchronously();
            }

            @Override
            public void disconnect() {
                inner.disconnect();
            }

            @Override
            public void send(String text) {
                inner.sendText(text);
            }
        };
    }
}
