package net.dalsalix.mc.ble;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import lombok.SneakyThrows;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationUtils;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverRegistration;

/**
 * Reliable, frame based transport on top of an {@link AsyncIoConnection},
 * using window-based flow control.
 */
public class TkBleTransport implements AsyncDataConnection
{
    private static final String LOG_TAG = TkBleTransport.class.getSimpleName();

    // Frame header: frame ID byte followed by acknowledgement byte, both at the end of a frame
    private final static int FRAME_HEADER_SIZE = 2;
    private final static byte TK_BLE_TRANSPORT_VERSION = 2;

    // Frame ID bits of a header byte:
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask = 0x7f;
    /**
     * There are 127 frame IDs, 0..126, wrapping modulo 127. The mask value 127 itself never comes
     * from NEXT_FRAME_ID and marks "no frame ID".
     */
    private final static int TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS = TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

    private final static int TK_BLE_TRANSPORT_INVALID_FRAMEID = TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation = 0x80; // set in the frame ID byte to request a confirmation

    /**
     * This is the same bit as RequestConfirmation, but it lives in the acknowledgement byte, not
     * the frame ID byte.
     */
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss = 0x80; // set in the acknowledgement byte

    // Last byte of a control frame:
    private final static byte TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR = (byte) 0xff;

    // Single-byte control commands:
    private final static byte TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect = 1;

    ////////////////////////////////////////////////////////////////////////////
    // Hello message

    private final static byte TK_BLE_CONTROL_FRAME_TYPE_Hello = 1;

    /*
    Hello frame format:

    struct EXTERNAL Hello
    {
        uint8 MessageType; // TK_BLE_CONTROL_FRAME_TYPE_Hello
        uint8 Version;
        uint16 WillAcceptMaxFrameSize; // little endian
        uint8 WindowSizeNofFrames;
    };

    followed by a flags byte and TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR.
    */

    ////////////////////////////////////////////////////////////////////////////
    // Window-based flow control

    /*
    At most currentWindowSizeNofFrames unconfirmed payload frames are in flight.
    On detected package loss or receive timeout, payload is retransmitted
    starting after the last confirmed frame.
    */

    ////////////////////////////////////////////////////////////////////////////
    // Default option values

    /**
     * Window size (number of frames) assumed when the peer's hello frame
     * does not state one.
     */
    private final static byte TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES = 16;
    private final static byte TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES = 6;
    /**
     * This is the upper bound for our suggested and the peer's window. It is also the span used
     * for the loss and stale-ack checks.
     */
    private final static byte TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES = 63;

    private final AsyncIoConnection innerConnection;
    private final AsyncQueue<byte[]> rxInFramesQueue = new AsyncQueue<>();
    private final Queue<byte[]> rxOutBuffer = new ArrayDeque<>(); // not thread-safe!
    /**
     * 20 bytes are used until negotiation raises them, which gives 18 payload bytes per frame.
     */
    private int currentMaxFrameSize = 20;
    private HelloFrameData peerParameters = null;
    private final int suggestedWindowSizeNofFrames;
    private int currentWindowSizeNofFrames = -1;
    private int lastReceivedFrameNo;
    private int lastTransmittedFrameNo;
    private long readTimeoutMs = 750;
    private long writeTimeoutMs = 2000;

    // Set while a transmit/receive operation is pending; concurrent operations are not supported.
    private Holder<Boolean> pendingTransmitReceiveConnectionLost;

    private ConnectionState connectionState = ConnectionState.NotConnected;
    private ObserverRegistration connectionLostListenerRegistration;
    private ObserverRegistration dataReceivedListenerRegistration;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor

    public TkBleTransport(AsyncIoConnection innerConnection, int suggestedWindowSizeNofFrames)
    {
        // Accepted window sizes are 1..63.
        if (suggestedWindowSizeNofFrames <= 0 ||
            suggestedWindowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
        {
            throw new IllegalArgumentException();
        }

        this.innerConnection = innerConnection;
        this.suggestedWindowSizeNofFrames = suggestedWindowSizeNofFrames;
    }

    ////////////////////////////////////////////////////////////////////////////
    // AsyncDataConnection implementation

    @Override
    public Promise<Void> connectAsync(CancellationToken ct)
    {
        // A connection still being set up is rejected too.
        if (connectionState != ConnectionState.NotConnected)
        {
            // already (being) connected
            return Async.PromiseFromException(new IllegalStateException("already connected"));
        }

        // Register observers only if not registered yet.
        if (connectionLostListenerRegistration == null)
        {
            connectionLostListenerRegistration = innerConnection.getOnConnectionLost().addObserver(o ->
            {
                if (pendingTransmitReceiveConnectionLost != null)
                {
                    pendingTransmitReceiveConnectionLost.value = true;
                }

                connectionState = ConnectionState.NotConnected;
                cleanup();
            });
        }
        if (dataReceivedListenerRegistration == null)
        {
            dataReceivedListenerRegistration = innerConnection.getOnDataReceived().addObserver(frame ->
            {
                // Frames arriving while Connecting are queued, so a hello answer is not lost.
                if (connectionState == ConnectionState.NotConnected)
                {
                    // not connected, ignore
                    return;
                }

                rxInFramesQueue.enqueue(frame);
            });
        }

        // Parameters of an earlier session must not size frames of this one.
        peerParameters = null;
        connectionState = ConnectionState.Connecting;
        return Async.firstAsync(() -> innerConnection.connectAsync(ct))
            .continueAsyncOnUi(v ->
            {
                connectionState = ConnectionState.Connected;
                return negotiateParametersAsync(ct);
            })
            .catchAsyncOnUi(e ->
            {
                // On any failure the transport is closed first, then the original error is passed
                // on.
                return closeAsync().continueOnUi(v -> { throw e; });
            });
    }

    /**
     * Builds a hello payload.
     */
    private byte[] encodeHelloControlFrame(HelloFrameData data, boolean requestConfirmation)
    {
        // With requestConfirmation, the flags byte is 0x80 plus the ID two past
        // lastTransmittedFrameNo. Example: lastTransmittedFrameNo 5 gives 0x87. It is never zero,
        // so the receiver can tell a new hello from an answer.
        return new byte[]
            {
                TK_BLE_CONTROL_FRAME_TYPE_Hello, // uint8 MessageType
                (byte) data.getVersion(), // uint8 Version
                (byte)(data.getWillAcceptMaxFrameSize() & 0xFF), // uint16 WillAcceptMaxFrameSize (LSB)
                (byte)((data.getWillAcceptMaxFrameSize() >> 8) & 0xFF), // uint16 WillAcceptMaxFrameSize (MSB)
                (byte) data.getWindowSizeNofFrames(), // uint8 WindowSizeNofFrames
                (byte) (
                    requestConfirmation
                        ? TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation |
                        TK_BLE_TRANSPORT_NEXT_FRAME_ID(
                            TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo))
                        : 0),
                TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR
            };
    }

    /**
     * Reads out a hello frame.
     *
     * @param frame The raw frame bytes. May be null or empty.
     * @param withFlag Whether the flags byte is expected to be non-zero.
     */
    @SneakyThrows
    private static HelloFrameData decodeHelloFrame(byte[] frame, boolean withFlag)
    {
        if (frame == null)
        {
            return null;
        }

        // A frame of only the two header bytes yields default parameters.
        if (frame.length == FRAME_HEADER_SIZE)
        {
            return new HelloFrameData(1, 20, TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES);
        }

        // Six bytes are the minimum: type, version, two size bytes, flags and indicator. The
        // window byte is optional.
        if (frame.length < 6)
        {
            Log.i(LOG_TAG, "Unexpected hello response length.");
            return null;
        }
        if (frame[frame.length - 1] != TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR)
        {
            Log.i(LOG_TAG, "Unexpected hello response indicator.");
            return null;
        }
        // An answer to our hello carries a zero flags byte. A hello started by the peer carries a
        // non-zero one.
        if ((frame[frame.length - 2] != 0) != withFlag)
        {
            Log.i(LOG_TAG, "Unexpected hello response flags.");
            return null;
        }

        int offset = 0;
        if (frame[offset++] != TK_BLE_CONTROL_FRAME_TYPE_Hello)
        {
            Log.i(LOG_TAG, "Unexpected hello response message type.");
            return null;
        }
        int bleTransportVersion = frame[offset++];
        // The byte is signed, so versions of 128 and up read as negative and are rejected too.
        // SneakyThrows lets the IOException pass without a throws clause.
        if (bleTransportVersion <= 1)
        {
            throw new IOException();
        }

        // Little endian: bytes 0xF4 0x01 give 500. Sizes under 20 leave too little room for
        // payload after the header.
        int willAcceptMaxFrameSize = (frame[offset++] & 0xFF) + ((frame[offset++] & 0xFF) << 8);
        if (willAcceptMaxFrameSize < 20)
        {
            throw new IOException();
        }

        int windowSizeNofFrames;

        // The window byte is present only if a byte lies between the size and the flags, that is
        // from 7 bytes on.
        if (offset < frame.length - 2)
        {
            windowSizeNofFrames = frame[offset++] & 0xFF;
        }
        else
        {
            windowSizeNofFrames = TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES;
        }

        // The peer's value is clamped to 1..63, so 0 becomes 1 and 200 becomes 63.
        if (windowSizeNofFrames < 1)
        {
            windowSizeNofFrames = 1;
        }
        else if (windowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
        {
            windowSizeNofFrames = TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
        }

        return new HelloFrameData(bleTransportVersion, willAcceptMaxFrameSize, windowSizeNofFrames);
    }

    /**
     * Conducts parameter negotations with our peer.
     */
    private Promise<Void> negotiateParametersAsync(CancellationToken ct)
    {
        // Each pass sends a hello and waits up to readTimeoutMs. A timeout sends the hello again.
        return Async.loopAsync(() -> Async.firstAsync(() ->
        {
            // Send Hello
            byte[] helloPayload = encodeHelloControlFrame(new HelloFrameData(TK_BLE_TRANSPORT_VERSION, 0xFFFF, this.suggestedWindowSizeNofFrames), true);
            // We offer 0xFFFF. The frame size actually used is capped later by the inner
            // connection.
            return innerConnection.transmitAsync(helloPayload, ct);
        })
            .continueAsyncOnUi(v ->
            {
                // Receive Hello answer
                return rxInFramesQueue.dequeueAsync(readTimeoutMs, ct);
            })
            .continueOnUi((Holder<byte[]> response) ->
            {
                if (response == null || response.value == null)
                {
                    // No answer yet; send the hello again.
                    return LoopResult.Continue;
                }

                ct.throwIfCancellationRequested();
                HelloFrameData data = decodeHelloFrame(response.value, false);
                if (data == null)
                {
                    // Not an answer to our hello; send the hello again.
                    return LoopResult.Continue;
                }
                peerParameters = data;
                // From here on, the peer's window size is used in place of our suggestion.
                currentWindowSizeNofFrames = data.getWindowSizeNofFrames();
                return LoopResult.Break;
            })
        );
    }

    /**
     * Returns the frame ID following the given one. 0 is a valid frame ID.
     */
    private static int TK_BLE_TRANSPORT_NEXT_FRAME_ID(int frameNo)
    {
        // Example: 126 is followed by 0.
        return (frameNo + 1) % TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
    }

    /**
     * Tests if given frame number is within the current window given its base and size.
     * Works for rolling and non-rolling frame numbers.
     */
    private static boolean TK_BLE_TRANSPORT_IS_IN_WINDOW(int baseFrameNo, int frameNo, int windowSize)
    {
        // Frames behind the base count as wrapped ahead. Example: base 120, frame 3, window 63
        // gives 130 <= 183, true.
        return frameNo + (frameNo < baseFrameNo ? TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS : 0) <=
            baseFrameNo + windowSize;
    }

    /**
     * Returns frame ID distance between given frame IDs.
     */
    private static int TK_BLE_TRANSPORT_FRAMEID_MINUS(int minuend, int subtrahend)
    {
        // Example: FRAMEID_MINUS(2, 125) = 2 + 127 - 125 = 4. FRAMEID_MINUS(0, 1) = 126.
        return minuend >= subtrahend
            ? minuend - subtrahend
            : minuend + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS - subtrahend;
    }

    /**
     * Checks if frameNo lies in the set of frame IDs starting at from
     * (inclusive) up to to (exclusive).
     */
    static boolean isBetweenFrameIds(int from, int to, int frameNo)
    {
        // Example: from 125, to 3, frame 1 gives 130 and 128, inside. from == to gives an empty
        // set.
        if (to < from)
        {
            to += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
        }

        if (frameNo < from)
        {
            frameNo += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
        }

        return from <= frameNo && frameNo < to;
    }

    private int getFrameMaxPayloadSize()
    {
        return currentMaxFrameSize - FRAME_HEADER_SIZE;
    }

    //region Transmit / receive

    private Promise<byte[]> transmitReceiveAsync(byte[] txPayload, final boolean receive, final CancellationToken ct)
    {
        // Null means receive only. An empty payload is rejected.
        if (txPayload != null && txPayload.length == 0)
        {
            return Async.PromiseFromException(new IllegalArgumentException());
        }
        if (pendingTransmitReceiveConnectionLost != null)
        {
            return Async.PromiseFromException(new IllegalStateException("operation already pending"));
        }
        if (connectionState != ConnectionState.Connected)
        {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        if (receive && txPayload == null)
        {
            // Early-out with data from rx buffer.
            byte[] synchronousResult = rxOutBuffer.poll();
            if (synchronousResult != null)
            {
                return Async.PromiseFromResult(synchronousResult);
            }
        }

        final Holder<Boolean> connectionLost = new Holder<>(false);
        pendingTransmitReceiveConnectionLost = connectionLost;
        final int txPayloadLength = txPayload == null ? 0 : txPayload.length;
        // The offset is counted in whole confirmed frames.
        final Holder<Integer> ackedTxPayloadOffset = new Holder<>(0);
        // first frame ID not confirmed by the peer yet
        final Holder<Integer> currentTxFrameNo = new Holder<>(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo));
        final Holder<Integer> highestTxPayloadOffset = new Holder<>(0);
        final Holder<Integer> nextTxPayloadOffset = new Holder<>(0);
        final Holder<Integer> requestedConfirmationFrameCount = new Holder<>(0);
        // A transmit-only operation starts with its receive side done.
        final Holder<Boolean> allRxPayloadReceived = new Holder<>(!receive);
        final Holder<Boolean> allTxPayloadSent = new Holder<>(txPayload == null || txPayloadLength == 0);

        return Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi(unused -> Async.loopAsync(() ->
        {
            final Holder<Boolean> doNextResend = new Holder<>(false);
            final Holder<Boolean> doNextWinControlImmediateAck = new Holder<>(false);

            // Wait for incoming frames only if no further payload frame can be sent right now.
            final boolean allTxFramesSent = txPayload == null ||
                TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), currentTxFrameNo.value) >= currentWindowSizeNofFrames ||
                nextTxPayloadOffset.value >= txPayloadLength;

            return Async.firstAsync(() ->
            {
                if (connectionLost.value)
                {
                    return Async.PromiseFromException(new ConnectionLostException());
                }
                return rxInFramesQueue.dequeueAsync(allTxFramesSent ? readTimeoutMs : 0, ct)
                    .catchOnUi(receiveError ->
                    {
                        if (connectionLost.value)
                        {
                            throw new ConnectionLostException();
                        }
                        throw receiveError;
                    });
            }).continueAsyncOnUi(responseHolder ->
            {
                if (responseHolder != null)
                {
                    byte[] response = responseHolder.value;

                    int frameLength = response.length;
                    // A frame shorter than its header fails the whole operation.
                    if (frameLength < FRAME_HEADER_SIZE)
                    {
                        throw new IOException();
                    }

                    // Frames look like: [ --- Payload --- ] F A
                    // F - frame ID of the sender + request confirmation flag
                    // A - last frame ID received by the sender + detected package loss flag

                    int peerFrameIdByte = response[frameLength - 2] & 0xFF;
                    int peerAckByte = response[frameLength - 1] & 0xFF;

                    int peerAckedFrameNo = peerAckByte & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

                    // Control frames are marked by 0xff in the last byte. One whose flags byte is
                    // zero, or a hello that fails to decode, goes on to the frame ID check below
                    // with its second-to-last byte.
                    if ((byte) peerAckByte == TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR)
                    {
                        boolean hasFlags = peerFrameIdByte != 0;
                        if (hasFlags)
                        {
                            // Hello control frame from the peer; adopt its parameters and answer it.
                            HelloFrameData newPeerParameters = decodeHelloFrame(response, true);
                            if (newPeerParameters != null)
                            {
                                peerParameters = newPeerParameters;
                                currentWindowSizeNofFrames = newPeerParameters.getWindowSizeNofFrames();

                                // The answer carries a zero flags byte, as decodeHelloFrame(…,
                                // false) expects on the side that sent the hello.
                                byte[] txPayloadResponseHello = encodeHelloControlFrame(new HelloFrameData(TK_BLE_TRANSPORT_VERSION, 0xFFFF, this.suggestedWindowSizeNofFrames), false);
                                doNextResend.value = false;
                                // Returning here means no payload frame is sent in this pass.
                                return innerConnection.transmitAsync(txPayloadResponseHello, ct);
                            }
                        }
                    }
                    else if (peerAckedFrameNo != TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask) // carries an acknowledgement
                    {
                        // The acknowledgement confirms pending frames only if it lies in
                        // [currentTxFrameNo, next unsent ID). Example: currentTxFrameNo 10,
                        // lastTransmittedFrameNo 14, ack 12 gives ackCount 3 and currentTxFrameNo
                        // 13.
                        if (isBetweenFrameIds(currentTxFrameNo.value, TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), peerAckedFrameNo))
                        {
                            // The peer confirmed a frame we sent that was not confirmed yet.
                            int ackCount = TK_BLE_TRANSPORT_FRAMEID_MINUS(peerAckedFrameNo, currentTxFrameNo.value) + 1;

                            currentTxFrameNo.value = TK_BLE_TRANSPORT_NEXT_FRAME_ID(peerAckedFrameNo);
                            // Confirmations are counted in whole frames, so after a short last
                            // frame this offset can pass txPayloadLength. That is why completion
                            // tests with >=. Example: 50 bytes at 18 per frame gives 3 frames, and
                            // the offset becomes 54.
                            ackedTxPayloadOffset.value += ackCount * getFrameMaxPayloadSize();

                            if ((peerAckByte & TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss) != 0)
                            {
                                // Peer is missing frames; resend everything after the confirmed frame.
                                lastTransmittedFrameNo = peerAckedFrameNo;
                                nextTxPayloadOffset.value = ackedTxPayloadOffset.value;
                                requestedConfirmationFrameCount.value = 0;
                                Log.i(LOG_TAG, "Peer detected package loss; retransmitting.");
                            }
                        }
                        else if (!isBetweenFrameIds(
                            TK_BLE_TRANSPORT_FRAMEID_MINUS(currentTxFrameNo.value, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES),
                            currentTxFrameNo.value, peerAckedFrameNo))
                        {
                            // Neither a pending frame nor one of the recently confirmed ones.
                            Log.d(LOG_TAG, "Peer confirmed unexpected frame ID; ignoring.");
                        }
                    }

                    // Frame ID 0x7f marks a frame without payload that only carries an
                    // acknowledgement. It must be exactly the two header bytes.
                    int frameNo = peerFrameIdByte & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
                    if (frameNo != TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask)
                    {
                        int nextExpectedFrame = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);
                        // A confirmation request makes this pass send a frame even when there is
                        // no payload left.
                        doNextResend.value = (peerFrameIdByte & TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation) != 0;

                        // Only the next in-order frame is accepted. One payload frame completes
                        // the receive side of an operation.
                        if (frameNo == nextExpectedFrame)
                        {
                            // Add to out buffer
                            rxOutBuffer.add(Arrays.copyOfRange(response, 0, frameLength - FRAME_HEADER_SIZE)); // strip frame header

                            lastReceivedFrameNo = frameNo;
                            allRxPayloadReceived.value = true;
                            doNextWinControlImmediateAck.value = false;
                        }
                        else
                        {
                            // A frame ahead of the expected one means frames were lost; report it to the peer.
                            doNextWinControlImmediateAck.value = TK_BLE_TRANSPORT_IS_IN_WINDOW(lastReceivedFrameNo, frameNo, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);
                            if (doNextWinControlImmediateAck.value)
                            {
                                doNextResend.value = true;
                                Log.i(LOG_TAG, "Packages lost, retransmitting.");
                            }
                            else
                            {
                                Log.i(LOG_TAG, "Received unexpected frame ID; ignoring.");
                            }
                        }
                    }
                    else if (frameLength != FRAME_HEADER_SIZE)
                    {
                        // A frame without frame ID must not carry payload.
                        throw new IOException();
                    }
                }
                else if (allTxFramesSent)
                {
                    // Receive timeout
                    if (nextTxPayloadOffset.value > ackedTxPayloadOffset.value)
                    {
                        // Unconfirmed frames are in flight: resend after the last confirmed frame with a smaller window.
                        lastTransmittedFrameNo = TK_BLE_TRANSPORT_FRAMEID_MINUS(currentTxFrameNo.value, 1);
                        nextTxPayloadOffset.value = ackedTxPayloadOffset.value;
                        requestedConfirmationFrameCount.value = 0;
                        // The window shrinks by a quarter per timeout, down to 6: 16, 12, 9, 6.
                        // Only a received hello sets it again.
                        currentWindowSizeNofFrames = Math.max((currentWindowSizeNofFrames * 3) / 4, TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES);
                        Log.i(LOG_TAG, "Receive timeout while expecting data. Requesting retransmission. New window size: " + currentWindowSizeNofFrames + " frames");
                    }
                    else
                    {
                        Log.i(LOG_TAG, "Receive timeout while expecting data.");
                    }
                }

                if (doNextResend.value || nextTxPayloadOffset.value < txPayloadLength)
                {
                    // The frame size may change only while no sent payload is unconfirmed, because
                    // confirmed offsets are counted as confirmed frames times the current payload
                    // size. A change with frames in flight would move ackedTxPayloadOffset to the
                    // wrong place.
                    if (highestTxPayloadOffset.value.equals(ackedTxPayloadOffset.value) &&
                        peerParameters != null &&
                        peerParameters.getVersion() >= 2)
                    {
                        // Frame size may only change while no sent payload is unconfirmed.
                        currentMaxFrameSize = Math.min(innerConnection.getMaxFrameSize(), peerParameters.getWillAcceptMaxFrameSize());
                    }

                    // Build a frame of our control info and payload.
                    int txPayloadSize = Math.min(getFrameMaxPayloadSize(),
                        nextTxPayloadOffset.value >= txPayloadLength ? 0 : txPayloadLength - nextTxPayloadOffset.value);
                    // This is the number of frames sent but not confirmed. Example:
                    // currentTxFrameNo 125, next ID 4 gives 6.
                    int unconfirmedFrameCount = TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), currentTxFrameNo.value); // distance between last conf and next tx frame IDs
                    if (unconfirmedFrameCount >= currentWindowSizeNofFrames)
                    {
                        // We cannot send another frame before the peer has confirmed anything.
                        Log.d(LOG_TAG, "Window size limit reached; pausing.");
                        // When the window is full, a header-only frame still carries our
                        // acknowledgement.
                        txPayloadSize = 0;
                    }

                    int txFrameLength = txPayloadSize + FRAME_HEADER_SIZE;
                    byte[] txFrame = new byte[txFrameLength];
                    // The acknowledgement byte always carries the last in-order frame received.
                    int ackByte = lastReceivedFrameNo;
                    if (doNextWinControlImmediateAck.value)
                    {
                        ackByte |= TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss;
                    }

                    int currentTxFrameId;
                    if (txPayloadSize == 0)
                    {
                        // Empty frame without frame ID
                        currentTxFrameId = TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
                    }
                    else
                    {
                        currentTxFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);

                        // Confirmation is requested once every half window of frames and always on
                        // the frame that carries the last payload byte. Example: window 16 flags
                        // the 9th frame, then every 8th.
                        if (requestedConfirmationFrameCount.value < (currentWindowSizeNofFrames / 2) &&
                            (nextTxPayloadOffset.value + txPayloadSize < txPayloadLength))
                        {
                            requestedConfirmationFrameCount.value++;
                        }
                        else
                        {
                            currentTxFrameId |= TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation;
                            requestedConfirmationFrameCount.value = 1;
                        }

                        System.arraycopy(txPayload, nextTxPayloadOffset.value, txFrame, 0, txPayloadSize);
                        lastTransmittedFrameNo = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);
                        nextTxPayloadOffset.value += txPayloadSize;
                        highestTxPayloadOffset.value = Math.max(nextTxPayloadOffset.value, highestTxPayloadOffset.value);

                        // All payload has been sent at least once.
                        allTxPayloadSent.value = allTxPayloadSent.value || nextTxPayloadOffset.value >= txPayloadLength;
                    }

                    // Frame header at the end of the frame
                    txFrame[txFrameLength - 1] = (byte) ackByte;
                    txFrame[txFrameLength - 2] = (byte) currentTxFrameId;

                    // Each frame write is bounded by writeTimeoutMs on top of ct.
                    return innerConnection.transmitAsync(txFrame, CancellationUtils.withTimeout(ct, (int) writeTimeoutMs));
                }

                // Nothing to send and no confirmation requested.
                return Async.first();
            }).continueOnUi(o ->
                // Done once all payload was received and all sent payload was confirmed.
                allRxPayloadReceived.value && ackedTxPayloadOffset.value >= txPayloadLength
                    ? LoopResult.Break
                    : LoopResult.Continue)
                .catchOnUi(e ->
                {
                    Exception cause = e instanceof AsyncException ? ((AsyncException) e).getSyncSrcException() : e;

                    // Connection loss or cancellation after all payload was exchanged ends the loop normally.
                    if ((cause instanceof ConnectionLostException || cause instanceof CancellationException) &&
                        allRxPayloadReceived.value && allTxPayloadSent.value)
                    {
                        return LoopResult.Break;
                    }
                    throw e;
                });
        }, ct).continueOnUi(o -> receive ? rxOutBuffer.remove() : null).finallyOnUi(() ->
        {
            // This marks the operation's own holder so any late continuation sees a lost
            // connection, and frees the slot for the next operation.
            connectionLost.value = true;
            pendingTransmitReceiveConnectionLost = null;
        }));
    }

    @Override
    public Promise<Void> transmitAsync(byte[] payload, CancellationToken ct)
    {
        return transmitReceiveAsync(payload, false, ct).asVoid();
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken ct)
    {
        return transmitReceiveAsync(null, true, ct);
    }

    /**
     * A duplex communication method.
     */
    public Promise<byte[]> transceiveAsync(byte[] payload, CancellationToken ct)
    {
        return transmitReceiveAsync(payload, true, ct);
    }

    //endregion

    //region Close & Cleanup

    private void cleanup()
    {
        if (connectionLostListenerRegistration != null)
        {
            connectionLostListenerRegistration.close();
            connectionLostListenerRegistration = null;
        }
        if (dataReceivedListenerRegistration != null)
        {
            dataReceivedListenerRegistration.close();
            dataReceivedListenerRegistration = null;
        }

        // Pending dequeues are cancelled, which ends a running loop with an error.
        rxInFramesQueue.clearAndCancelPending();
    }

    /**
     * Closes the connection, sending a disconnect frame first if connected.
     */
    @Override
    public Promise<Void> closeAsync()
    {
        boolean connected = connectionState == ConnectionState.Connected;
        // The state is set before cleanup so frames arriving in between are dropped.
        connectionState = ConnectionState.NotConnected;
        cleanup();

        // Try to disconnect gracefully by sending a disconnect control
        // message and waiting a short while before closing.
        final Promise<Void> gracefulDisconnectProm;

        if (connected)
        {
            // The disconnect command is one byte without a frame header.
            byte[] msg = new byte[]{TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect};

            // 500 ms cover the send and a 50 ms pause that gives the peer time before the inner
            // connection closes.
            CancellationToken ct = CancellationUtils.createWithTimeout(500);

            gracefulDisconnectProm = innerConnection.transmitAsync(msg, ct).continueAsyncOnUi(v ->
            {
                return Async.delayAsync(50, ct);
            }).catchOnUi(e ->
            {
                Log.i(LOG_TAG, "Couldn't send disconnect frame to BLE peer. " + e.getMessage());
                return null;
            });
        }
        else
        {
            gracefulDisconnectProm = Async.first();
        }

        // Close the inner connection, regardless of outcome of the above.
        return gracefulDisconnectProm.continueAsyncOnUiWithAsyncResult(ignored -> innerConnection.closeAsync());
    }

    //endregion

    //region Helper classes

    public void setReadTimeoutMs(long readTimeoutMs)
    {
        this.readTimeoutMs = readTimeoutMs;
    }

    public void setWriteTimeoutMs(long writeTimeoutMs)
    {
        this.writeTimeoutMs = writeTimeoutMs;
    }

    private enum ConnectionState
    {
        NotConnected,
        Connecting,
        Connected,
    }

    private static class HelloFrameData
    {
        private final int version;
        private final int willAcceptMaxFrameSize;
        private final int windowSizeNofFrames;

        public HelloFrameData(int version, int willAcceptMaxFrameSize, int windowSizeNofFrames)
        {
            this.version = version;
            this.willAcceptMaxFrameSize = willAcceptMaxFrameSize;
            this.windowSizeNofFrames = windowSizeNofFrames;
        }

        public int getVersion()
        {
            return version;
        }

        public int getWillAcceptMaxFrameSize()
        {
            return willAcceptMaxFrameSize;
        }

        public int getWindowSizeNofFrames()
        {
            return windowSizeNofFrames;
        }
    }

    //endregion
}
