/*
 * Pairs a measurement type with a double value, and setters can replace both fields.
 * MeasurementType is a closed set of shared instances, each with a unit suffix and an int code,
 * and fromIntValue finds the instance for a code by scanning the measurementTypes array.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Class represents a single measurement value.
 */
public class Measurement {

    public static class MeasurementType {

        public static final MeasurementType BatteryVoltage = new MeasurementType("V", 0);
        public static final MeasurementType Temperature = new MeasurementType("°C", 1);
        public static final MeasurementType BatteryWarningLevel = new MeasurementType("", 2);
        public static final MeasurementType WakeupTotalCnt = new MeasurementType("", 3);
        public static final MeasurementType WakeupWithPeerCnt = new MeasurementType("", 4);
        public static final MeasurementType ShutdownLevel = new MeasurementType("", 128);

        private final String unitText;
        private final int intValue;

        private MeasurementType(String unitText, int intValue) {
            this.unitText = unitText;
            this.intValue = intValue;
        }

        public String getUnitText() {
            return unitText;
        }

        public final int getIntValue()
        {
            return intValue;
        }

        /**
         * Linear search over measurementTypes that returns the first entry with a matching code;
         * for example, 128 gives ShutdownLevel, while an unknown code such as 5 returns null. A
         * new type must also be added to the array, or this search can't find it.
         */
        public static MeasurementType fromIntValue(int intValue) {

            for (MeasurementType mt : measurementTypes) {
                if (mt.intValue == intValue)
                {
                    return mt;
                }
            }

            return null;
        }

        /**
         * Declared after the constants so that, in textual static initialization order, they are
         * already set when this array is built; its order differs from code order but only affects
         * search order, since the codes are distinct.
         */
        public static final MeasurementType[] measurementTypes = {
                BatteryVoltage,
                BatteryWarningLevel,
                Temperature,
                WakeupTotalCnt,
                WakeupWithPeerCnt,
                ShutdownLevel
        };
    }

    private MeasurementType measurementType;
    private double value;

    public Measurement(MeasurementType measurementType, double value) {
        this.measurementType = measurementType;
        this.value = value;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(MeasurementType measurementType) {
        this.measurementType = measurementType;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
