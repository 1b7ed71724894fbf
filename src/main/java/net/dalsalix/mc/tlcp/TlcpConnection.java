/*
 * Wraps a TlcpMessageConnection to exchange TAPKEY messages and keeps the Session those messages
 * build up. processHelloMessage creates the session from the hello bytes and the server clock.
 * transceiveAsync then serializes records, transmits them and receives the reply, and
 * processTlcpResponseBytes updates that same session from the returned entities. Each message is
 * handled by a fresh TapkeyMessageManager whose protocol version comes from the session's current
 * public state, so the hello must be processed before any transceive.
 */
package net.dalsalix.mc.tlcp;

import java.util.List;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.ResponseCode;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;

public class TlcpConnection {

    private final TlcpMessageConnection tlcpMessageConnection;

    private final ServerClock serverClock;

    private final TransportChannel transportChannel;

    private Session session;

    public TlcpConnection(ServerClock serverClock, TlcpMessageConnection dataConnection,
                          TransportChannel transportChannel) {
        this.tlcpMessageConnection = dataConnection;
        this.serverClock = serverClock;
        this.transportChannel = transportChannel;
    }

    /**
     * Passes no certificate store and uses version -1 unless an earlier session already holds a
     * public state; the returned session replaces any previous one.
     */
    public void processHelloMessage(byte[] response) {
        TapkeyMessageManager tapkeyMessageManager = buildTapkeyMessageManager(null);
        session = tapkeyMessageManager.processHelloMessage(serverClock.getTime(), response);
    }

    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        return tlcpMessageConnection.connectAsync(cancellationToken);
    }

    public Promise<Void> closeAsync() {
        return tlcpMessageConnection.closeAsync();
    }

    /**
     * Serialization failures come back as a failed promise rather than being thrown, so callers
     * see every error through the promise.
     */
    public Promise<List<Entity>> transceiveAsync(List<TapkeyRecord> requestedTapkeyRecords,
                                                 CertificateStore certificateStore, CancellationToken cancellationToken) {
        byte[] tlcpRequestBytes;
        try {
            TapkeyMessage tlcpRequest = new TapkeyMessage(requestedTapkeyRecords);
            tlcpRequestBytes = CodecUtils.Serialize(new TapkeyMessageCodec(), tlcpRequest);
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }

        // Transmit, receive and processing run strictly in sequence, and the response is parsed on
        // the UI continuation, where session is also changed.
        return Async.firstAsync(() -> tlcpMessageConnection.transmitAsync(tlcpRequestBytes, cancellationToken))
                .continueAsyncOnUi(v -> tlcpMessageConnection.receiveAsync(cancellationToken))
                .continueOnUi((byte[] tlcpResponseBytes) -> processTlcpResponseBytes(certificateStore, tlcpResponseBytes));
    }

    /**
     * Walks the entities in order, so later entities override earlier ones. For example, a
     * PublicState with 3 push records sets the more-records flag true, and a following
     * GetPushRecords response data with isHasMoreCompletedFrames false sets it back to false. A
     * null list is returned unchanged without touching session.
     */
    private List<Entity> processTlcpResponseBytes(CertificateStore certificateStore, byte[] tlcpResponseBytes) {
        TapkeyMessageManager tapkeyMessageManager = buildTapkeyMessageManager(certificateStore);
        List<Entity> entities = tapkeyMessageManager.processResponseMessage(tlcpResponseBytes);

        if (entities != null) {
            for (Entity entity : entities) {
                if (entity instanceof Nonce) {
                    session.setSessionNonce((Nonce) entity);
                }

                if (entity instanceof PublicState) {
                    PublicState publicState = (PublicState) entity;

                    session.setPublicState(publicState);
                    session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                    // Whenever a public state arrives, the initiated time is stamped with the
                    // server clock's current time.
                    session.setInitiatedTime(serverClock.getTime());
                }

                if (entity instanceof Response) {
                    Response response = (Response) entity;

                    // Only SessionNonceExpired changes the session here, and other response codes
                    // have no effect.
                    switch (response.getResponseCode()) {
                        // An expired session nonce is discarded.
                        case ResponseCode.SessionNonceExpired:
                            session.setSessionNonce(null);
                            break;
                    }

                    if (response.getExtraData() instanceof GetPushRecordsCommand.ResponseData) {
                        GetPushRecordsCommand.ResponseData responseData = (GetPushRecordsCommand.ResponseData) response.getExtraData();
                        session.setHasMoreCompletedPushRecords(responseData.isHasMoreCompletedFrames());
                    }

                    // A public state nested as extra data is handled the same way as a top-level
                    // PublicState entity.
                    if (response.getExtraData() instanceof PublicState) {
                        PublicState publicState = (PublicState) response.getExtraData();
                        session.setPublicState(publicState);
                        session.setHasMoreCompletedPushRecords(publicState.getNofPushRecords() > 0);
                        session.setInitiatedTime(serverClock.getTime());
                    }
                }
            }
        }

        return entities;
    }

    private TapkeyMessageManager buildTapkeyMessageManager(CertificateStore certificateStore) {
        // -1 applies while no public state is known, that is for the hello and for replies that
        // arrive before a PublicState has been stored.
        int protocolVersion = -1;
        if (session != null && session.getPublicState() != null) {
            protocolVersion = session.getPublicState().getProtocolVersion();
        }

        return new TapkeyMessageManager(certificateStore, protocolVersion);
    }

    public Session getSession() {
        return session;
    }

    public AsyncDataConnection getTlcpMessageConnection() {
        return tlcpMessageConnection;
    }

    public int getMaxSize() {
        // Reserves 5 bytes of the underlying connection's maximum, so 255 becomes 250; a limit
        // below 5 gives a negative result.
        return tlcpMessageConnection.getMaxSize() - 5;
    }

    public TransportChannel getTransportChannel() {
        return transportChannel;
    }
}
