package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.dalsalix.mc.tlcp.model.LockMode;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.Measurement.MeasurementType;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.utils.Func1;

/**
 * Decodes a lock's public state. Which fields are present depends on the flags and on the
 * protocol version.
 */
public class PublicStateCodec extends Codec
{
    //
    // Decoding.
    //

    public PublicState decodeState(InputStream input)
    {
        // This calls Codec.decode directly. Calling this class's own decode would loop back into
        // this method.
        return (PublicState) super.decode(input);
    }

    protected PublicState readPublicState(TlcpReader reader, int version) throws UnsupportedEncodingException
    {
        // Flag bits: 0x01 lock mode, 0x02 measurements, 0x04 push records, 0x08 firmware build
        // string (before version 32), 0x20 additional info and 0x40 bound (version 32 and later).
        int flags = reader.readUInt8();
        boolean includeLockMode = (flags & 0x01) != 0;
        boolean includeMeasurements = (flags & 0x02) != 0;
        boolean includePushRecords = (flags & 0x04) != 0;

        byte[] id = reader.readLengthPrefixed();
        int protocolVersion = reader.readUInt16();
        TkDateTime now = reader.readDateTime();
        // The bound state is null for protocol versions below 32.
        Boolean isBound =          protocolVersion >= 32 ?       (flags & 0x40) != 0 : null;
        Long revocationListSerialNumber = reader.readUInt32();

        // A serial number of 0 is reported as null.
        if (revocationListSerialNumber == 0)
        {
            revocationListSerialNumber = null;
        }

        List<Measurement> measurements = null;
        if (includeMeasurements)
        {
            measurements = reader.readList(Measurement.class, new Func1<TlcpReader, Measurement, IOException>()
            {
                public Measurement invoke(TlcpReader input)
                {
                    // Each measurement is a type byte and a 16-bit value, scaled by its type. The type
                    // byte is unsigned, so 0x80 is ShutdownLevel.
                    MeasurementType measurementType = MeasurementType.fromIntValue(input.readUInt8() & 0xff);

                    int encodedValue = input.readUInt16();
                    double scale = measurementScale(measurementType);
                    double value;

                    // A negative scale marks a signed value.
                    if (scale >= 0.0)
                    {
                        // A battery voltage of 370 becomes 3.70.
                        value = encodedValue * scale;
                    }
                    else
                    {
                        // A temperature of 0xFF38 becomes (short) -200 × 0.1 = -20.0.
                        value = (short)encodedValue * -scale;
                    }

                    return new Measurement(measurementType, value);
                }
            });
        }

        int lockMode = 0;

        if (includeLockMode)
        {
            // Before version 9 no byte is on the wire, and the flag alone implies admin mode.
            if (protocolVersion < 9)
            {
                lockMode = LockMode.TK_LOCK_MODE_Admin;
            }
            else
            {
                lockMode = reader.readUInt8();
            }
        }

        Integer manufacturerId = null;
        Long fwVersionInt = null;
        String fwType = null;
        String fwBuildString = null;
        String tlcpBuildString = null;
        String modelName = null;
        String deviceSerialNo = null;

        int nofPushRecords;
        // Before version 32 the firmware build string has a two-byte prefix and the push-record
        // count is only the flag as 0 or 1. From 32 on the count is 16 bits and the extras use
        // one-byte prefixes.
        if (protocolVersion < 32)
        {
            fwBuildString = (flags & 0x08) != 0
                ? new String(reader.readLengthPrefixed(), "US-ASCII")
                : null;
            nofPushRecords = includePushRecords ? 1 : 0;
        }
        else
        {
            nofPushRecords = reader.readUInt16();

            boolean hasAdditionalInformation = (flags & 0x20) != 0;

            if (hasAdditionalInformation)
            {
                // The extra fields are read in bit order 0x01 to 0x40, which must match the
                // sender's order.
                int extraFlags = reader.readUInt8();
                manufacturerId  = ((extraFlags & 0x01) != 0) ?             reader.readUInt16() : null;
                fwVersionInt    = ((extraFlags & 0x02) != 0) ?                reader.readUInt32() : null;
                fwBuildString   = ((extraFlags & 0x04) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                tlcpBuildString = ((extraFlags & 0x08) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                modelName       = ((extraFlags & 0x10) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                deviceSerialNo  = ((extraFlags & 0x20) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                fwType          = ((extraFlags & 0x40) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
            }
        }

        return new PublicState(id, protocolVersion, lockMode, nofPushRecords,
            now, isBound, revocationListSerialNumber, measurements, manufacturerId,
            fwType, fwVersionInt, fwBuildString, tlcpBuildString, modelName, deviceSerialNo);
    }

    /**
     * Battery voltage is in hundredths. Temperature is signed tenths, marked by the negative
     * scale. Other types, including unknown ones, use 1.
     */
    private static double measurementScale(MeasurementType measurementType)
    {
        if (measurementType == null)
        {
            return 1;
        }
        else if (measurementType.getIntValue() == MeasurementType.BatteryVoltage.getIntValue())
        {
            return 0.01;
        }
        else if (measurementType.getIntValue() == MeasurementType.Temperature.getIntValue())
        {
            return -0.1;
        }
        else
        {
            return 1.0;
        }
    }

    //
    // Generalization.
    //

    @Override
    protected Object decodeBody(TlcpReader reader, int version) throws UnsupportedEncodingException
    {
        return this.readPublicState(reader, version);
    }

    @Override
    public Object decode(InputStream input)
    {
        return this.decodeState(input);
    }
}
