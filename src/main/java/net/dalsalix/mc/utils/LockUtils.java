/*
 * Turns a lock's public state into display and analytics values. getLockState pairs the state with
 * the time it was read, taken from a session or a stored query. From that pair it works out the
 * lock's clock deviation and copies measurements and firmware details into a LockState. The
 * analytics helpers build one lock-interaction event, labelled with the command result and tagged
 * with battery, lock type, protocol version, transport channel and cancellation.
 */
package net.dalsalix.mc.utils;

import java.util.List;

import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.Utils;

public class LockUtils {

    /**
     * Returns the value of the first battery-warning measurement and skips entries without a type.
     * Returns null when the state, its list or a matching entry is missing.
     */
    public static Double getBatteryWarnLevel(PublicState ps) {
        if (ps == null)
            return null;

        List<Measurement> measurements = ps.getMeasurements();
        if (measurements == null)
            return null;

        for (Measurement v : measurements) {
            if (v.getMeasurementType() == null)
                continue;
            if (v.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel.getIntValue())
                return v.getValue();
        }
        return null;
    }

    public static LockState getLockState(Session session) {
        if (session == null)
            return null;

        // The session's start time serves as the reference point for the lock's clock deviation.
        return getLockState(session.getPublicState(), session.getInitiatedTime());
    }

    public static LockState getLockState(PublicStateInfo info) {

        return getLockState(info.getPublicState(), info.getQueriedAt());
    }

    /**
     * ps and time must be non-null, and ps must carry a current time, because all of them are
     * dereferenced without checks.
     */
    private static LockState getLockState(PublicState ps, ServerClockTime time) {
        int lockMode = ps.getLockMode();
        String uid = net.dalsalix.nfc.Utils.getReadableUid(ps.getId());
        int pvn = ps.getProtocolVersion();
        // The version keeps the major number in the high nibble and the minor in the low nibble:
        // 33 (0x21) gives "2.1".
        String pvnStr = "" + (pvn / 16) + "." + (pvn % 16);
        Long rl = ps.getRevocationListSerialNumber();
        TkDateTime now = ps.getNow();

        // The value is positive when the lock's clock is ahead of the reference time. A lock 90000
        // ms ahead gives 90000, which is flagged out of sync only if it exceeds the warning
        // threshold.
        Long timeSpan = ps.getNow().getMillisSince2000() - TkDateTime.fromDate(time.getBestTime()).getMillisSince2000();
        // True only when the best time is the same instance as the server time.
        boolean serverTimeSynced = time.getBestTime() == time.getServerTime();

        boolean hasPushRecords = ps.getNofPushRecords() > 0;
        String buildString = ps.getFwBuildString();
        String modelName = ps.getModelName();
        String serialNo = ps.getDeviceSerialNo();
        Integer manufacturerId = ps.getManufacturerId();
        String fwType = ps.getFwType();
        Long fwVersion = ps.getFwVersionInt();

        Double voltage = null;
        Double temperature = null;
        Double batteryWarnLevel = null;
        boolean clockOutOfSync = Math.abs(timeSpan) > Constants.DATETIME_DEVIATION_MAX_WARNING_THRESHOLD_MS;

        List<Measurement> measurements = ps.getMeasurements();
        if (measurements != null) {
            // Unlike getBatteryWarnLevel, a later measurement of the same type overwrites an
            // earlier one here.
            for (Measurement v : measurements) {
                if (v.getMeasurementType() == null)
                    continue;
                if (v.getMeasurementType().getIntValue() == Measurement.MeasurementType.Temperature.getIntValue())
                    temperature = v.getValue();
                else if (v.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryVoltage.getIntValue())
                    voltage = v.getValue();
                else if (v.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel.getIntValue())
                    batteryWarnLevel = v.getValue();
            }
        }

        // A missing revocation serial or firmware version becomes 0, and a missing firmware type
        // becomes "". The firmware version is narrowed to int and keeps its low 32 bits.
        return new LockState(ps.getId(), uid, lockMode, pvnStr, pvn, rl != null ? rl : 0, now.toDate(), timeSpan, serverTimeSynced, temperature, voltage, batteryWarnLevel, buildString, modelName, serialNo, hasPushRecords, clockOutOfSync, manufacturerId, fwType != null ? fwType : "", fwVersion == null ? 0 : (int) (long) fwVersion);
    }

    /**
     * The label is "exception" when there is no result. Battery, lock type and protocol dimensions
     * are set only when a public state is given, and the manufacturer only when it is known.
     * tlcpConnection must be non-null, because its channel is always read.
     */
    public static AnalyticsEvent createLockCommandEvent(TlcpConnection tlcpConnection, CommandResult result, String command, PublicState ps, LockType lockType, boolean cancelled) {
        AnalyticsEvent event = new AnalyticsEvent().setCategory(AnalyticsManager.EVENT_CATEGORY__LOCK_INTERACTION).setAction(command).setLabel(result == null ? "exception" : result.getCommandResultCode().toString());

        if (ps != null) {
            Double batteryWarnLevel = LockUtils.getBatteryWarnLevel(ps);
            if (batteryWarnLevel != null)
                event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__BATTERY_WARN_LEVEL, Double.toString(batteryWarnLevel));
            if (lockType != null) {
                Integer manufacturerId = lockType.getManufacturerId();
                if (manufacturerId != null)
                    event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__MANUFACTURER_ID, Integer.toString(manufacturerId));
                event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__MODEL_NAME, lockType.getModelName()).setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__LOCK_TYPE_ID, lockType.getId());
            }
            event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__PROTOCOL_VERSION, Integer.toString(ps.getProtocolVersion()));
        }

        TransportChannel channel = tlcpConnection.getTransportChannel();
        if (channel == null)
            event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__TRANSPORT_CHANNEL, AnalyticsManager.TRANSPORT_CHANNEL__UNKNOWN);
        else
            switch (channel) {
                case BLE:
                    event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__TRANSPORT_CHANNEL, AnalyticsManager.TRANSPORT_CHANNEL__BLE);
                    break;
                case NFC_HCE:
                    event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__TRANSPORT_CHANNEL, AnalyticsManager.TRANSPORT_CHANNEL__NFC_HCE);
                    break;
                case NFC_RW:
                    event.setCustomDimension(AnalyticsManager.CUSTOM_DIMENSION__TRANSPORT_CHANNEL, AnalyticsManager.TRANSPORT_CHANNEL__NFC_RW);
                    break;
            }
        event.setCustomDimension(7, cancelled ? "true" : "false");
        return event;
    }

    public static AnalyticsEvent createLockCommandAnalyticsTiming(TlcpConnection tlcpConnection, CommandResult result, String command, PublicState ps, LockType lockType, boolean cancelled, long elapsed) {
        // Builds the same event and stores the elapsed time as its value.
        return createLockCommandEvent(tlcpConnection, result, command, ps, lockType, cancelled).setValue(elapsed);
    }
}
