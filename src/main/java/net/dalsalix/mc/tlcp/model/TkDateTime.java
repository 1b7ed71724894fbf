package net.dalsalix.mc.tlcp.model;

import java.io.Serializable;
import java.util.Date;

public class TkDateTime implements Serializable {

    /**
     * TLCP dates are specified as milliseconds since 1. Jan. 2000.
     * The corresponding java date (which count milliseconds since 1. Jan. 1970) deviate by that
     * number of milliseconds.
     */
    private static final long JAVA_DATE_OFFSET = 946684800000L;

    private final long millisSince2000;

    public TkDateTime(long millisSince2k) {
        this.millisSince2000 = millisSince2k;
    }

    public long getMillisSince2000() {
        return this.millisSince2000;
    }

    public static TkDateTime fromDate(Date date) {

        // A null date throws NullPointerException here.
        long millisSince1970 = date.getTime();

        // Dates before 2000 give negative values.
        long millisSince2000 = millisSince1970 - JAVA_DATE_OFFSET;

        return new TkDateTime(millisSince2000);
    }

    public Date toDate() {

        long millisSince2000 = getMillisSince2000();

        long millisSince1970 = millisSince2000 + JAVA_DATE_OFFSET;

        return new Date(millisSince1970);
    }
}
