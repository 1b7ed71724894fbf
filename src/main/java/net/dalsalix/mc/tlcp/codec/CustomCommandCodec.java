/*
 * Decodes a custom command descriptor from a flag byte, a command type byte, a 16-bit command
 * number and two one-byte-length-prefixed strings, in that order.
 */
package net.dalsalix.mc.tlcp.codec;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor.CustomCommandType;

public class CustomCommandCodec extends Codec
{
    /**
     * Maps the wire type byte to a command type: 1 is OwnerMode and 2 is Unauthenticated.
     */
    private static final Map <Integer, CustomCommandType> commandTypes = new HashMap<Integer, CustomCommandType>();

    static
    {
        commandTypes.put(1, CustomCommandType.OwnerMode);
        commandTypes.put(2, CustomCommandType.Unauthenticated);
    }

    protected CustomCommandDescriptor readCustomCommand(TlcpReader reader, int version) throws ProtocolException
    {
        int flags = reader.readUInt8();
        // readUInt8 returns the byte sign-extended, so only bytes 1 and 2 match; every other
        // value, including any from 0x80 up, is an EncodingError.
        CustomCommandType commandType = commandTypes.get(reader.readUInt8());

        if (commandType == null)
        {
            throw new ProtocolException(ProtocolError.EncodingError);
        }

        int commandNumber = reader.readUInt16();
        // Only bit 0 of the flag byte is used.
        boolean authenticationRequired = (flags & 1) != 0;
        // new String without a charset decodes with the platform default charset.
        String domainName = new String(reader.readByteLengthPrefixed());
        String descriptiveName = new String(reader.readByteLengthPrefixed());

        return new CustomCommandDescriptor(
            commandType, commandNumber, authenticationRequired, domainName, descriptiveName);
    }

    @Override
    protected Object decodeBody(TlcpReader reader, int version) throws ProtocolException
    {
        return this.readCustomCommand(reader, version);
    }
}
