/*
 * Decodes TLCP messages into entities: each record's type picks a codec, nested messages and
 * wrapped records are decoded recursively, and each other decoded entity is passed to a visitor
 * callback. processHelloMessage gathers the session nonce and public state from a hello message
 * into a Session. processResponseMessage collects every non-null decoded entity in visit order.
 * The codec for crypt containers is chosen once in the constructor and reused by all later
 * decoding calls.
 */
package net.dalsalix.mc.tlcp.manager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.AlternativeCodec;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.NonceCodec;
import net.dalsalix.mc.tlcp.codec.PassThroughCodec;
import net.dalsalix.mc.tlcp.codec.PublicStateCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.TlcpReader;
import net.dalsalix.mc.tlcp.codec.WrappedRecord;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

public class TapkeyMessageManager {

    /**
     * Without a certificate store, crypt container records are only handled by PassThroughCodec;
     * with one, an AlternativeCodec combines CryptContainerCodec and the pass-through codec.
     */
    private final Codec<? extends Entity> cryptContainerCodec;

    public TapkeyMessageManager(CertificateStore certificateStore, int protocolVersion) {

        PassThroughCodec passThrough = new PassThroughCodec(RecordType.CryptContainer);

        if (certificateStore != null) {
            this.cryptContainerCodec = new AlternativeCodec<>(
                    new CryptContainerCodec(certificateStore, protocolVersion),
                    passThrough);
        } else {
            this.cryptContainerCodec = passThrough;
        }
    }

    @SneakyThrows
    public Session processHelloMessage(ServerClockTime serverClockTime, byte[] messageData) {

        // @SneakyThrows lets checked exceptions from decoding and the ProtocolException below
        // escape without a throws clause.
        TapkeyMessage message = (TapkeyMessage) CodecUtils.deserialize(messageData, new TapkeyMessageCodec());

        // Holders let the visitor lambda store results, because captured locals must be
        // effectively final; if a type occurs more than once, the last record seen wins.
        Holder<Nonce> sessionNonce = new Holder<>();
        Holder<PublicState> publicState = new Holder<>();

        decodeAndVisitRecords(message.getRecords(), (recordContainer -> {
            if (recordContainer.getPayload() instanceof Nonce) {
                sessionNonce.value = (Nonce)recordContainer.getPayload();
            }

            if (recordContainer.getPayload() instanceof PublicState) {
                publicState.value = (PublicState)recordContainer.getPayload();
            }

            return true;
        }));

        // A hello message must carry both a nonce and a public state; a missing one ends in a
        // generic protocol error.
        if (sessionNonce.value == null || publicState.value == null) {
            throw new ProtocolException(ProtocolError.Generic);
        }

        // The session is always marked bidirectional; the push record flag is true when the public
        // state counts at least one record, so 3 gives true and 0 gives false.
        return new Session(serverClockTime, publicState.value, true, sessionNonce.value, publicState.value.getNofPushRecords() > 0);
    }

    @SneakyThrows
    private void decodeAndVisitRecords(List<TapkeyRecord> records,
                                       Func1<RecordContainer, Boolean, RuntimeException> visit) {

        for (TapkeyRecord cur : records) {
            Codec<? extends Entity> codec = getRecordTypeCodec(cur.getRecordType());
            if (codec == null) {
                continue;
            }

            Entity entity = codec.decode(new ByteArrayInputStream(cur.getPayload()));
            // A nested message's records are visited first, and since it is not a WrappedRecord,
            // the message entity itself is then visited as well.
            if (entity instanceof TapkeyMessage) {
                decodeAndVisitRecords(((TapkeyMessage) entity).getRecords(), visit);
            }

            if (entity instanceof WrappedRecord) {

                // unwrap the inner record and visit it instead of the wrapper
                TapkeyRecord subRecord;
                try {
                    // The wrapper's data must hold exactly one encoded record; any read failure is
                    // reported as an encoding error.
                    subRecord = TapkeyMessageCodec.readRecord(new TlcpReader(new ByteArrayInputStream(((WrappedRecord) entity).getData())));
                } catch (Exception e) {
                    throw new ProtocolException(ProtocolError.EncodingError);
                }

                // A visitor returning false only breaks the loop of the current nesting level, so
                // enclosing levels keep visiting their remaining records.
                decodeAndVisitRecords(Arrays.asList(subRecord), visit);
            } else {
                RecordContainer recordContainer = new RecordContainer(entity);

                if (Boolean.FALSE.equals(visit.invoke(recordContainer))) {
                    break;
                }
            }
        }
    }

    private Codec<? extends Entity> getRecordTypeCodec(RecordType recordType) {
        // A fresh codec is built per record, except for crypt containers; a record type without a
        // case throws and aborts the whole decode.
        switch (recordType) {
            case PublicState:
                return new PublicStateCodec();
            case SessionNonce:
                return new NonceCodec();
            case Message:
                return new TapkeyMessageCodec();
            case Response:
                return new ResponseCodec();
            case CryptContainer:
                return cryptContainerCodec;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public List<Entity> processResponseMessage(byte[] messageData) {
        return processResponseMessage((TapkeyMessage) CodecUtils.deserialize(messageData, new TapkeyMessageCodec()));
    }

    private List<Entity> processResponseMessage(TapkeyMessage message) {

        // The capacity only counts top-level records; nested and wrapped records can add more
        // entries.
        List<Entity> entities = new ArrayList<>(message.getRecords().size());

        decodeAndVisitRecords(message.getRecords(), (recordContainer -> {
            if (recordContainer.getPayload() != null) {
                entities.add(recordContainer.getPayload());
            }

            return true;
        }));

        return entities;
    }
}
