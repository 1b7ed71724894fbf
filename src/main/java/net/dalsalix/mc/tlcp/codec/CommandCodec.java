/*
 * Encodes a Command as a flags byte, a command code, and then optional caller data and an optional
 * command-specific payload, both length-prefixed. CommandType is a fixed table that maps each
 * command class to its code and to an optional writer that produces the payload. The
 * protocolVersion given to the constructor is handed to these writers, which lets the trigger-lock
 * encoding vary by version. Commands whose type has a null writer are sent with no payload.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;

import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.GetTimeCommand;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;

public class CommandCodec extends Codec<Command> {

    public interface CommandWriter {
        void write(TlcpWriter writer, int version, Command command);
    }

    /**
     * Enum-like set of constants whose codes are 1 to 14 and 65. A new command type needs its own
     * constant and an entry in values, or fromClass will not find it.
     */
    public static class CommandType {
        public static final CommandType deactivateAdminMode = new CommandType(1, DeactivateAdminModeCommand.class, null);
        public static final CommandType unbind = new CommandType(2, UnbindCommand.class, null);
        public static final CommandType rebind = new CommandType(3, RebindCommand.class, null);
        public static final CommandType getTime = new CommandType(4, GetTimeCommand.class, null);
        /**
         * A null writer, as used by several constants above, means the command carries no payload.
         */
        public static final CommandType setTime = new CommandType(5, SetTimeCommand.class, (writer, version, command) -> CommandType.writeSetTime(writer, version, command));
        public static final CommandType changeAdminMode = new CommandType(6, ChangeAdminModeCommand.class, (writer, version, command) -> CommandType.writeChangeAdminMode(writer, version, command));
        public static final CommandType getPushRecords = new CommandType(7, GetPushRecordsCommand.class, null);
        public static final CommandType getPublicState = new CommandType(8, GetPublicStateCommand.class, null);
        public static final CommandType prepareFileUpload = new CommandType(9, PrepareFileUploadCommand.class, (writer, version, command) -> CommandType.writePrepareFileUpload(writer, version, command));
        public static final CommandType uploadFileChunk = new CommandType(10, UploadFileChunkCommand.class, (writer, version, command) -> CommandType.writeUploadFileChunk(writer, version, command));
        public static final CommandType activateFirmware = new CommandType(11, ActivateFirmwareCommand.class, (writer, version, command) -> CommandType.writeActivateFirmware(writer, version, command));
        public static final CommandType getCustomCommandsDescriptor = new CommandType(12, GetCustomCommandsDescriptorCommand.class, null);
        public static final CommandType executeCustomOwnerMode = new CommandType(13, ExecuteCustomOwnerModeCommandCommand.class, (writer, version, command) -> CommandType.writeExecuteCustomOwnerMode(writer, version, command));
        public static final CommandType executeCustomUnauthenticated = new CommandType(14, ExecuteCustomUnauthenticatedCommandCommand.class, (writer, version, command) -> CommandType.writeExecuteCustomUnauthenticated(writer, version, command));
        public static final CommandType triggerLock = new CommandType(65, TriggerLockCommand.class, (writer, version, command) -> CommandType.writeTriggerLock(writer, version, command));

        public static final CommandType values[] = {
                deactivateAdminMode,
                unbind,
                rebind,
                getTime,
                setTime,
                changeAdminMode,
                getPushRecords,
                getPublicState,
                prepareFileUpload,
                uploadFileChunk,
                activateFirmware,
                getCustomCommandsDescriptor,
                executeCustomOwnerMode,
                executeCustomUnauthenticated,
                triggerLock
        };

        private final int code;

        private final Class<? extends Command> commandClass;

        static public CommandType fromClass(final Class<? extends Command> clazz) {
            // The match uses exact class identity, so a subclass of a listed command class gets
            // null.
            for (final CommandType cmdType : values) {
                if (cmdType.commandClass == clazz)
                    return cmdType;
            }
            return null;
        }

        private final CommandWriter writer;

        private CommandType(int code, Class<? extends Command> commandClass, CommandWriter writer) {
            this.code = code;
            this.commandClass = commandClass;
            this.writer = writer;
        }

        public int getCode() {
            return code;
        }

        public CommandWriter getWriter() {
            return writer;
        }

        private static void writeSetTime(TlcpWriter writer, int version, Command command) {
            encodeSetTime(writer, (SetTimeCommand) command);
        }

        private static void writeChangeAdminMode(TlcpWriter writer, int version, Command command) {
            encodeChangeAdminMode(writer, (ChangeAdminModeCommand) command);
        }

        private static void writePrepareFileUpload(TlcpWriter writer, int version, Command command) {
            encodePrepareFileUpload(writer, (PrepareFileUploadCommand) command);
        }

        private static void writeUploadFileChunk(TlcpWriter writer, int version, Command command) {
            encodeUploadFileChunk(writer, (UploadFileChunkCommand) command);
        }

        private static void writeActivateFirmware(TlcpWriter writer, int version, Command command) {
            encodeActivateFirmware(writer, (ActivateFirmwareCommand) command);
        }

        private static void writeExecuteCustomOwnerMode(TlcpWriter writer, int version, Command command) {
            encodeCustomCommand(writer, (ExecuteCustomOwnerModeCommandCommand) command);
        }

        private static void writeExecuteCustomUnauthenticated(TlcpWriter writer, int version, Command command) {
            encodeCustomCommand(writer, (ExecuteCustomUnauthenticatedCommandCommand) command);
        }

        private static void writeTriggerLock(TlcpWriter writer, int version, Command command) {
            encodeTriggerLock(writer, version, (TriggerLockCommand) command);
        }
    }

    private final int protocolVersion;

    public CommandCodec(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Writers receive the protocolVersion field, not the version parameter, which is always 1
     * here.
     */
    @Override
    protected void encodeBody(TlcpWriter writer, Command body, int version) {

        // Get command type opt.
        CommandType cmdType = CommandType.fromClass(body.getClass());

        // Get the encoder matching the command type, if any.
        CommandWriter cmdSpecificEncoder = cmdType.getWriter();

        // Encode the command-specific payload into a byte array.
        byte[] cmdSpecificData = null;
        // The payload is written into a separate buffer first, so it can be length-prefixed and
        // its emptiness checked before the flags are set.
        if (cmdSpecificEncoder != null) {
            ByteArrayOutputStream cmdSpecificOutStream = new ByteArrayOutputStream();
            cmdSpecificEncoder.write(new TlcpWriter(cmdSpecificOutStream), protocolVersion, body);
            cmdSpecificData = cmdSpecificOutStream.toByteArray();
        }

        // Determine which content fields to activate
        boolean hasPayload = cmdSpecificData != null && cmdSpecificData.length > 0;
        boolean hasCallerData = body.getCallerData() != null && body.getCallerData().length > 0;

        // Write flags field: 2 = payload, 1 = caller data
        byte commandFlags = 0;
        if (hasPayload) {
            commandFlags |= (byte) 2;
        }

        if (hasCallerData) {
            commandFlags |= (byte) 1;
        }
        // Caller data and payload both present gives flags 3, and the fields then follow in the
        // order code, caller data, payload.
        writer.writeUInt8(commandFlags);

        // Write command code.
        writer.writeCount((byte) cmdType.getCode());

        // Write caller data.
        if (hasCallerData) {
            writer.writeLengthPrefixed(body.getCallerData());
        }

        // Write specific payload.
        if (hasPayload) {
            writer.writeLengthPrefixed(cmdSpecificData);
        }
    }

    /**
     * Payload is a zero flags byte followed by the new date and time, so it is never empty.
     */
    private static void encodeSetTime(TlcpWriter writer, SetTimeCommand body) {

        byte subcommandFlags = 0;
        writer.writeUInt8(subcommandFlags);

        writer.writeDateTime(body.getNewDateTime());
    }

    /**
     * The low bits carry the type: 1 for activate, 2 for deactivate and 3 for toggle. An admin
     * mode of 1 is not written. For example, Deactivate with mode 2 gives flags 0x12 followed by
     * 0x02, while Activate with mode 1 gives only 0x01.
     */
    private static void encodeChangeAdminMode(TlcpWriter writer, ChangeAdminModeCommand body) {

        byte subcommandFlags = 0;

        byte typeBits = 0;
        switch (body.getType()) {
            case ChangeAdminModeCommand.Type.Activate:
                typeBits = 1;
                break;
            case ChangeAdminModeCommand.Type.Deactivate:
                typeBits = 2;
                break;
            case ChangeAdminModeCommand.Type.Toggle:
                typeBits = 3;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        subcommandFlags |= typeBits;
        // Bit 0x10 marks that an admin mode byte follows.
        subcommandFlags |= (byte) (body.getAdminMode() == 1 ? 0 : 0x10);

        writer.writeUInt8(subcommandFlags);

        if ((subcommandFlags & 0x10) != 0) {
            writer.writeUInt8((byte) body.getAdminMode());
        }
    }

    /**
     * The descriptor bytes are written raw, and the outer length prefix in encodeBody frames them.
     */
    private static void encodePrepareFileUpload(TlcpWriter writer, PrepareFileUploadCommand body) {
        writer.writeBytes(body.getFileDescriptor());
    }

    private static void encodeUploadFileChunk(TlcpWriter writer, UploadFileChunkCommand body) {
        writer.writeBytes(body.getChunk());
    }

    private static void encodeActivateFirmware(TlcpWriter writer, ActivateFirmwareCommand body) {
        writer.writeBytes(body.getFileDescriptor());
    }

    /**
     * Payload is a flags byte, the manufacturer id and the custom command id as two uint16 values,
     * and then the data if present.
     */
    private static void encodeCustomCommand(TlcpWriter writer, AbstractExecuteCustomCommandCommand body) {

        byte[] commandData = body.getData();

        // Bit 2 is always set, bit 1 marks present command data.
        byte subcommandFlags = 2;
        // Only null clears bit 1. An empty array still sets it and is written as a length-prefixed
        // empty value.
        if (commandData != null)
            subcommandFlags |= 1;

        writer.writeUInt8(subcommandFlags);

        writer.writeUInt16(body.getManufacturerId());
        writer.writeUInt16(body.getCustomCommandId());

        if (commandData != null)
            writer.writeLengthPrefixed(commandData);
    }

    /**
     * Bit 1 marks a duration byte, and bit 2 is set when the codec's protocolVersion is at least
     * 52. For example, protocolVersion 52 with a 300 second duration gives flags 0x03 followed by
     * 255. Version 51 with no duration gives the single byte 0x00, which still counts as a
     * payload.
     */
    private static void encodeTriggerLock(TlcpWriter writer, int version, TriggerLockCommand body) {
        int subcommandFlagsTmp = 0;
        if (body.getDurationSec() != null) {
            subcommandFlagsTmp |= 1;
        }
        if (version >= 52) {
            subcommandFlagsTmp |= 2;
        }

        byte subcommandFlags = (byte) subcommandFlagsTmp;
        writer.writeUInt8(subcommandFlags);

        if ((subcommandFlags & 1) != 0) {
            // The field is one byte, so longer durations are sent as 255 seconds.
            writer.writeUInt8((byte) Math.min(body.getDurationSec(), 255));
        }
    }

}
