package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.Measurement.MeasurementType;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.utils.Func1;

/**
 * Decodes a lock's public state. Which fields are present depends on the flags and on the state
 * vector version.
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
        // Flag bits: 0x01 state info, 0x02 measurements, 0x04 state counter, 0x08 IMSI (before
        // version 32), 0x20 additional info and 0x40 owner mode (version 32 and later).
        int flags = reader.readUInt8();
        boolean includeCurrentStateInformation = (flags & 0x01) != 0;
        boolean includeCurrentMeasurements = (flags & 0x02) != 0;
        boolean includeStateCounter = (flags & 0x04) != 0;

        byte[] stateVector = reader.readLengthPrefixed();
        int stateVectorVersion = reader.readUInt16();
        TkDateTime networkTimestamp = reader.readDateTime();
        // The owner mode is null for state vector versions below 32.
        Boolean isInOwnerMode =          stateVectorVersion >= 32 ?       (flags & 0x40) != 0 : null;
        Long serviceModeTimeoutInSeconds = reader.readUInt32();

        // A timeout of 0 is reported as null.
        if (serviceModeTimeoutInSeconds == 0)
        {
            serviceModeTimeoutInSeconds = null;
        }

        List<Measurement> currentMeasurements = null;
        if (includeCurrentMeasurements)
        {
            currentMeasurements = reader.readList(Measurement.class, new Func1<TlcpReader, Measurement, IOException>()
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

        int currentStateInformation = 0;

        if (includeCurrentStateInformation)
        {
            // Before version 9 no byte is on the wire, and the flag alone implies 0x01.
            if (stateVectorVersion < 9)
            {
                currentStateInformation = 0x01;
            }
            else
            {
                currentStateInformation = reader.readUInt8();
            }
        }

        Integer firmwareVersion = null;
        Long deviceStartupCounter = null;
        String uptime = null;
        String imsi = null;
        String iccId = null;
        String imei = null;
        String deviceSerialNo = null;

        int stateCounter;
        // Before version 32 the IMSI has a two-byte prefix and the counter is only the flag as 0
        // or 1. From 32 on the counter is 16 bits and the extras use one-byte prefixes.
        if (stateVectorVersion < 32)
        {
            imsi = (flags & 0x08) != 0
                ? new String(reader.readLengthPrefixed(), "US-ASCII")
                : null;
            stateCounter = includeStateCounter ? 1 : 0;
        }
        else
        {
            stateCounter = reader.readUInt16();

            boolean hasAdditionalInformation = (flags & 0x20) != 0;

            if (hasAdditionalInformation)
            {
                // The extra fields are read in bit order 0x01 to 0x40, which must match the
                // sender's order.
                int extraFlags = reader.readUInt8();
                firmwareVersion      = ((extraFlags & 0x01) != 0) ?             reader.readUInt16() : null;
                deviceStartupCounter = ((extraFlags & 0x02) != 0) ?                reader.readUInt32() : null;
                imsi                 = ((extraFlags & 0x04) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                iccId                = ((extraFlags & 0x08) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                imei                 = ((extraFlags & 0x10) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                deviceSerialNo       = ((extraFlags & 0x20) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
                uptime               = ((extraFlags & 0x40) != 0) ? new String(reader.readByteLengthPrefixed(), "US-ASCII") : null;
            }
        }

        return new PublicState(stateVector, stateVectorVersion, currentStateInformation, stateCounter,
            networkTimestamp, isInOwnerMode, serviceModeTimeoutInSeconds, currentMeasurements, firmwareVersion,
            uptime, deviceStartupCounter, imsi, iccId, imei, deviceSerialNo);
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
