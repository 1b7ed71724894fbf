package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;

/**
 * Decodes Response records. The payload is passed to the decoder for its response type, or kept as
 * raw bytes when that type has no decoder.
 */
public class ResponseCodec extends Codec<Response> {

    private static final String TAG = ResponseCodec.class.getSimpleName();

    /**
     * Type information for the payload of the response.
     */
    public static class ResponseType {
        /**
         * Types with no decoder keep their payload as the undecoded data bytes.
         */
        private static final ResponseType RAW_DEFAULT = new ResponseType();
        private static final ResponseType RAW_ONE = new ResponseType();

        private static final ResponseType REBIND = new ResponseType(
                ResponseCodec::parseRebindResponse);

        private static final ResponseType RAW_THREE = new ResponseType();

        private static final ResponseType PUSH_RECORDS = new ResponseType(
                ResponseCodec::parsePushRecordsResponse);

        private static final ResponseType PUBLIC_STATE = new ResponseType(
                ResponseCodec::parsePublicStateResponse);

        private static final ResponseType CUSTOM_COMMANDS = new ResponseType(
                ResponseCodec::parseCustomCommandsResponse);

        private static final ResponseType TRIGGER_LOCK = new ResponseType(
                ResponseCodec::parseTriggerLockResponse);

        /**
         * A null decoder means the payload stays raw.
         */
        final Func1<byte[], ?, IOException> decoder;

        private ResponseType() {
            this(null);
        }

        private ResponseType(Func1<byte[], ?, IOException> decoder) {
            this.decoder = decoder;
        }

        /**
         * Gets the decoder function for this payload type.
         * @return the decoder function for this payload type, or null if the payload is kept raw.
         */
        public Func1<byte[], ?, IOException> getDecoder() {
            return decoder;
        }

        /**
         * Returns the payload type for a given code.
         *
         * @param code the code assigned to the payload type.
         * @return the payload type for the given type code, or null if the code is unknown.
         */
        public static ResponseType fromCode(int code) {
            // Codes 0 to 7 are known. Any other code returns null instead of throwing.
            switch (code) {
                case 0:
                    return RAW_DEFAULT;
                case 1:
                    return RAW_ONE;
                case 2:
                    return REBIND;
                case 3:
                    return RAW_THREE;
                case 4:
                    return PUSH_RECORDS;
                case 5:
                    return PUBLIC_STATE;
                case 6:
                    return CUSTOM_COMMANDS;
                case 7:
                    return TRIGGER_LOCK;
                default:
                    return null;
            }
        }
    }

    /**
     * Decodes a Response record.
     *
     * @param in the input to read the record from.
     * @param version the format version of the record.
     * @return the decoded record
     */
    protected Response decodeResponse(TlcpReader in, int version) throws IOException {

        // The field order is fixed: flags, type code, response code, then the optional caller data
        // and data blocks. Both blocks are length-prefixed one after the other, so caller data must
        // be read before data.
        int flags = in.readUInt8();

        ResponseType responseType = ResponseType.fromCode(in.readCount());
        if (responseType == null) {
            throw new IOException("Unknown response type.");
        }

        byte code = in.readCount();

        byte[] callerData = null;
        byte[] data = null;

        if ((flags & 0x01) != 0) {
            callerData = in.readLengthPrefixed();
        }

        if ((flags & 0x02) != 0) {
            data = in.readLengthPrefixed();
        }

        // When flag 0x02 is clear, data is null and stays null; no decoder is called.
        Object payload;
        if (responseType.getDecoder() == null || data == null) {
            payload = data;
        } else {
            // Only data is decoded. Caller data is always handed on raw.
            payload = responseType.getDecoder().invoke(data);
        }

        return new Response(code, callerData, payload);
    }

    @Override
    protected Response decodeBody(TlcpReader in, int version) throws IOException {
        return decodeResponse(in, version);
    }

    /**
     * Parses the body of the response to a rebind command.
     */
    private static RebindCommand.ResponseData parseRebindResponse(byte[] body)
            throws IOException {

        TlcpReader bodyReader = new TlcpReader(new ByteArrayInputStream(body));

        // Target id and binding nonce are read in this order, each with a length prefix.
        byte[] targetId = bodyReader.readLengthPrefixed();
        byte[] bindingNonce = bodyReader.readLengthPrefixed();

        return new RebindCommand.ResponseData(targetId, bindingNonce);
    }

    /**
     * Parses the body of a response to a "get push records" command.
     */
    private static GetPushRecordsCommand.ResponseData parsePushRecordsResponse(byte[] body) {
        // An empty body gives a null result and a log line, not an error.
        if (body == null || body.length == 0) {
            Log.i(TAG, "GetPushRecords response contained empty extra data");
            return null;
        }

        TlcpReader bodyReader = new TlcpReader(new ByteArrayInputStream(body));

        byte[] pushRecordsCipher = bodyReader.readLengthPrefixed();

        // Bit 0x01 means more records and bit 0x04 means a 16-bit count follows. Other bits are
        // ignored.
        int flags = bodyReader.readUInt8();

        boolean hasMoreRecords = false;
        if ((flags & 0x01) != 0) {
            hasMoreRecords = true;
        }

        boolean hasNofRecordsToDelete = false;
        if ((flags & 0x04) != 0) {
            hasNofRecordsToDelete = true;
        }

        // Only whether the count is non-zero is passed on. For example, flags 0x01 gives 1 (true),
        // flags 0x05 with a count of 0 gives false, and flags 0x00 gives false.
        int nofRecordsToDelete = 0;
        if (hasNofRecordsToDelete) {
            nofRecordsToDelete = bodyReader.readUInt16();
        } else if (hasMoreRecords) {
            nofRecordsToDelete = 1;
        }

        return new GetPushRecordsCommand.ResponseData(nofRecordsToDelete > 0,
                pushRecordsCipher);
    }

    /**
     * Parses the body of a response to a get public state command.
     */
    private static PublicState parsePublicStateResponse(byte[] body)
            throws IOException {

        try {
            return (PublicState) CodecUtils.deserialize(body, new PublicStateCodec());
        } catch (Exception e) {
            // The checked failure is turned into an IOException to fit the decoder signature.
            throw new IOException(e);
        }
    }

    /**
     * Parses the body of a custom commands response.
     */
    @SuppressWarnings({"RedundantThrows", "WeakerAccess"})
    private static GetCustomCommandsDescriptorCommand.ResponseData parseCustomCommandsResponse(
            byte[] body) throws IOException {

        TlcpReader bodyReader = new TlcpReader(new ByteArrayInputStream(body));

        int flags = bodyReader.readUInt8();
        // Outer flags must be exactly 1 and inner flags exactly 0. Any other value rejects the
        // body.
        if (flags != 1) {
            throw new IOException("unexpected outer flags");
        }

        int manufacturerId = bodyReader.readUInt16();

        flags = bodyReader.readUInt8();
        if (flags != 0) {
            throw new IOException("unexpected inner flags");
        }

        List<CustomCommandDescriptor> descriptors = bodyReader.readList(
                CustomCommandDescriptor.class,
                ResponseCodec::decodeCustomCommandDescriptor);

        // The manufacturer id is passed through as read, for all descriptors of the list.
        return new GetCustomCommandsDescriptorCommand.ResponseData(manufacturerId, descriptors);
    }

    /**
     * Decodes a custom command descriptor from the input.
     *
     * @param in the input to read the descriptor from.
     * @return the decoded descriptor instance.
     * @throws IOException if there was a problem reading data.
     */
    private static CustomCommandDescriptor decodeCustomCommandDescriptor(TlcpReader in)
            throws IOException {

        try {
            return new CustomCommandCodec().readCustomCommand(in, 0);
        } catch (ProtocolException e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses the body of a trigger lock command.
     */
    private static TriggerLockCommand.ResponseData parseTriggerLockResponse(
            byte[] body) {

        TlcpReader bodyReader = new TlcpReader(new ByteArrayInputStream(body));

        // Only bit 0x01 is checked. When it is clear the metadata stays null.
        int flags = bodyReader.readUInt8();

        boolean hasCustomMetadata = false;
        if ((flags & 0x01) != 0) {
            hasCustomMetadata = true;
        }

        byte[] customMetadata = null;
        if (hasCustomMetadata) {
            customMetadata = bodyReader.readLengthPrefixed();
        }

        return new TriggerLockCommand.ResponseData(customMetadata);
    }

}
