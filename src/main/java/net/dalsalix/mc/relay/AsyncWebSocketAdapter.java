/*
 * Adapts a callback-driven WebSocket into promise-based connect, transmit, receive and disconnect
 * operations. Listener callbacks are posted to the scheduler captured at creation and enqueued as
 * typed events. dequeueAsync drains that queue until an expected event type appears, recording any
 * disconnect message it passes. A four-value state plus the pending-connection promise decide
 * which operations may run: connectAsync must succeed before transmit or receive, and
 * disconnectAsync first waits for any connect in flight.
 */
package net.dalsalix.mc.relay;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationUtils;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Holder;

/**
 * Implements the {@link AsyncWebSocketConnection } interface in terms of {@link WebSocket}. Creation is based on a
 * {@link WebSocketFactory}. Uses {@link AsyncScheduler} methods for mapping of call- and return-backs.
 *
 */
public class AsyncWebSocketAdapter implements AsyncWebSocketConnection {

	/**
	 * Filled only by the listener built in create, through posts to the captured scheduler, and
	 * drained only by dequeueAsync.
	 */
	private final AsyncQueue<WebSocketEvent> queue;
	private final WebSocket webSocket;
	private ConnectionState state;
	/**
	 * Cleared when a connect starts and set whenever a Disconnect event is dequeued; while
	 * non-null, verifyConnectedAsync fails.
	 */
	private AsyncWebSocketConnection.DisconnectMessage disconnectMessage;
	/**
	 * Non-null while a connectAsync chain is running; used to reject a second connect and to make
	 * disconnectAsync wait.
	 */
	private Promise<Void> pendingConnectionPromise;

	private enum ConnectionState {
		Disconnected,
		ConnectionPending,
		Connected,
		DisconnectionPending
	}

	private AsyncWebSocketAdapter(WebSocket webSocket, AsyncQueue<AsyncWebSocketAdapter.WebSocketEvent> queue) {
	    this.webSocket = webSocket;
	    this.queue = queue;

	    this.state = ConnectionState.Disconnected;
    }

    // Waits until socket-event appears on queue.
    private Promise<WebSocketEvent> dequeueAsync(boolean fail, CancellationToken token, WebSocketEventType... expectedEventTypes)
    {
    	// Carries the matched event out of the loop, because each iteration only returns Break or
    	// Continue.
    	Holder<WebSocketEvent> holder = new Holder<>();

    	// takes an event from the queue
    	// finishes if the expected event is there
    	// throws if required and a disconnect event/error is there
    	// throws if required and an unpermitted event is encountered
		return Async.loopAsync(
			() -> Async.firstAsync(() -> queue.dequeueAsync(null, token))
			.continueOnUi(eventHolder -> {
				// A null holder from the queue is treated as a broken invariant and fails the
				// loop.
				if (eventHolder == null)
				{
					throw new IllegalStateException();
				}

				// A disconnect is recorded even when it is not an expected type or fail is false,
				// so later verifyConnectedAsync calls see it.
				switch (eventHolder.value.eventType)
				{
					case Disconnect:
						this.disconnectMessage = (DisconnectMessage) eventHolder.value.data;
						break;
				}

				// Example: with fail true and expected types Message and Disconnect, a Connect
				// event throws an IOException; with fail false, as in disconnectAsync, it is
				// dropped and the loop dequeues again.
				if (arrayContains(expectedEventTypes, eventHolder.value.eventType))
				{
					holder.value = eventHolder.value;
					return LoopResult.Break;
				}

				if (fail)
				{
					switch (eventHolder.value.eventType)
					{
						case Disconnect:
							throw new IOException("disconnected");
						case Error:
							throw new WebSocketException(
								(ValidityError)eventHolder.value.data,
								"web socket error '" + eventHolder.value.data + "'");
						default:
							throw new IOException("unexpected web socket event '" + eventHolder.value.eventType + "' while expecting " + Arrays.toString(expectedEventTypes));
					}
				}

				return LoopResult.Continue;
			}),
			token)
		.continueOnUi(v -> holder.value);
    }

    /**
     * Linear scan with Objects.equals; an empty array yields false, so dequeueAsync with no
     * expected types never matches.
     */
    private static <T> boolean arrayContains(T[] array, T item)
    {
    	for (T i : array)
    	{
    		if (Objects.equals(i, item))
    		{
    			return true;
    		}
    	}
    	return false;
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken token) {

        // check state
        if (this.pendingConnectionPromise != null) {
            // A second connect while one is in flight is rejected without touching the socket or
            // the state.
            return Async.PromiseFromException(new IllegalStateException("connection already pending"));
        }
        // Checked before the connection-promise, whose error handler would disconnect the live socket.
        if (this.state != ConnectionState.Disconnected) {
            return Async.PromiseFromException(new IOException("already connected"));
        }
        // create connection-promise
        Promise<Void> promise = Async.first(() -> {
            // connect
            this.disconnectMessage = null;
            this.webSocket.connect();
            // Set only after connect() returns; if connect throws, the catch path below still
            // disconnects and resets to Disconnected.
            this.state = ConnectionState.ConnectionPending;
            return null;
        })
            // wait for the first socket-event and check socket-event-type
            .continueAsyncOnUi(v -> dequeueAsync(true, token, WebSocketEventType.Connect).asVoid())
            .catchAsyncOnUi((e) ->
                // disconnect socket on error
                Async.executeAsync(
                    () -> {
                        // try to disconnect
                        this.webSocket.disconnect();
                        return null;
                    })
                // but ignore errors there
                .catchOnUi((eDisc) -> null)
                .continueOnUi(v -> {
                    this.state = ConnectionState.Disconnected;
                    // Rethrows the original connect error, so the caller never sees a failure from
                    // the cleanup disconnect.
                    throw e;
            })
        )
        .continueOnUi(v -> {
            // update state
            this.state = ConnectionState.Connected;
            return null;
        });

        // keep connection-promise until it completes
        this.pendingConnectionPromise = promise;
        return promise
            .finallyOnUi(() -> {
                // The identity check keeps this from clearing a promise stored by a later
                // connectAsync call.
                if(this.pendingConnectionPromise == promise)
                {
                    this.pendingConnectionPromise = null;
                }
            });
    }

    /**
     * Fails when the state is not Connected or when a Disconnect event was already consumed, for
     * example by receiveAsync.
     */
    private Promise<Void> verifyConnectedAsync()
    {
        return Async.first(() -> {
            if (this.state != ConnectionState.Connected) {
                throw new IOException("not connected");
            }
            if (this.disconnectMessage != null) {
                throw new IOException("disconnected");
            }
            return null;
        });
    }

    @Override
    public Promise<Void> transmitAsync(String message, CancellationToken token) {
        return Async.firstAsync(() -> this.verifyConnectedAsync())
            .continueAsyncOnUi(v -> Async.executeAsync(
                () -> {
                    this.webSocket.send(message);
                    return null;
                }));
    }

    @Override
    public Promise<String> receiveAsync(CancellationToken token) {
        return Async.firstAsync(() -> this.verifyConnectedAsync())
            .continueAsyncOnUi(v -> this.dequeueAsync(true, token, WebSocketEventType.Message, WebSocketEventType.Disconnect))
            .continueOnUi(socketEvent -> {
                // Only Message and Disconnect can reach here, because dequeueAsync with fail true
                // throws on any other type.
                switch(socketEvent.eventType) {
                    case Disconnect:
                        // The end of the stream resolves to null rather than failing; the next
                        // receive or transmit then fails in verifyConnectedAsync because
                        // disconnectMessage is set.
                        return null;
                    case Message:
                        return (String)socketEvent.data;
                    default:
                        throw new IllegalStateException();
                }
            });
    }

    @Override
    public Promise<DisconnectMessage> disconnectAsync() {
        // Waiting on any pending connect first lets the switch below see the state that connect
        // left behind.
        return Async.firstAsync(() -> this.pendingConnectionPromise == null ? Async.first() : this.pendingConnectionPromise)
            .continueAsyncOnUi(v -> {
                switch(this.state) {
                    case ConnectionPending:
                        return Async.PromiseFromException(new IllegalStateException());
                    case DisconnectionPending:
                    case Disconnected:
                        // Repeated or overlapping disconnects resolve with null instead of
                        // disconnecting the socket again.
                        return Async.PromiseFromResult(null);
                    default:
                        // Marked before the socket call so a concurrent disconnectAsync takes the
                        // null branch above.
                        this.state = ConnectionState.DisconnectionPending;
                        return Async.executeAsync(
                            () -> {
                                // initiate disconnect
                                this.webSocket.disconnect();
                                return null;
                            })
                            .continueAsyncOnUi(v2 -> {
                                // The message may already be known if a receive or connect
                                // consumed the Disconnect event; otherwise dequeueAsync runs with
                                // fail false, discarding queued Connect, Message and Error events
                                // until Disconnect arrives.
                                if (this.disconnectMessage != null) {
                                    return Async.PromiseFromResult(this.disconnectMessage);
                                } else {
                                    // wait for the disconnect event, at most 5 seconds
                                    return this.dequeueAsync(false, CancellationUtils.createWithTimeout(5000), WebSocketEventType.Disconnect)
                                    .continueOnUi(disconnectEvent -> {
                                        this.disconnectMessage = (DisconnectMessage)disconnectEvent.data;
                                        return (DisconnectMessage)disconnectEvent.data;
                                    });
                                }
                            })
                            .finallyOnUi(() -> {
                                // Runs on success, failure and timeout alike, so the adapter can
                                // be connected again afterwards.
                                this.state = ConnectionState.Disconnected;
                            });
                    }
                });
    }

	/**
	 * data is null for Connect, a String for Message, a DisconnectMessage for Disconnect and a
	 * ValidityError for Error, matching the casts in dequeueAsync and receiveAsync.
	 */
	static class WebSocketEvent
	{
		private final WebSocketEventType eventType;
		private final Object data;

		public WebSocketEvent(WebSocketEventType eventType, Object data)
		{
			this.eventType = eventType;
			this.data = data;
		}
	}

	enum WebSocketEventType
	{
		Connect,
		Message,
		Disconnect,
		Error
	}

	/**
	 * Creates a web socket via the factory and wraps it in an adapter.
	 * Socket events are posted to the current scheduler and enqueued there.
	 */
	public static AsyncWebSocketAdapter create(WebSocketFactory webSocketFactory, HttpRequest request, Integer idleTimeoutMilliseconds)
	{
		// Captured on the calling thread; socket callbacks, whatever thread they arrive on, are
		// handed to this scheduler so enqueueing happens there.
		AsyncScheduler currentScheduler = AsyncSchedulers.current();
		AsyncQueue<WebSocketEvent> queue = new AsyncQueue<>();

		WebSocket webSocket = webSocketFactory.create(
			request,
			new WebSocket.Listener()
			{
				private void enqueue(WebSocketEventType eventType, Object data)
				{
					// Posting rather than enqueueing directly keeps the order in which the socket
					// reported events.
					currentScheduler.post(() -> queue.enqueue(new WebSocketEvent(eventType, data)));
				}

				@Override
				public void onConnect() {
					enqueue(WebSocketEventType.Connect, null);
				}

				@Override
				public void onMessage(String message) {
					enqueue(WebSocketEventType.Message, message);
				}

				@Override
				public void onDisconnect(int statusCode, String message) {
					enqueue(WebSocketEventType.Disconnect, new DisconnectMessage(statusCode, message));
				}

				@Override
				public void onError(ValidityError error) {
					enqueue(WebSocketEventType.Error, error);
				}
			},
			idleTimeoutMilliseconds);

		// The adapter starts Disconnected; connectAsync must complete before transmitAsync or
		// receiveAsync will succeed.
		return new AsyncWebSocketAdapter(webSocket, queue);
	}

}
