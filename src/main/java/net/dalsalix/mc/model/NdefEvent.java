/*
 * Immutable record of one logged event. It holds a sequence number, a Date and a separate double
 * timestamp, a float duration, a success flag, three byte arrays, and event, exception and remark
 * strings. All fields are final and set only by the constructor. The three arrays are kept and
 * returned as the same objects passed in, so later writes to them change the record.
 */
package net.dalsalix.mc.model;

import java.util.Date;

public class NdefEvent {

    private final int sequenceNo;
    private final Date dateTime;
    private final double timestamp;
    private final float duration;
    private final boolean success;
    private final byte[] outData;
    private final byte[] inData;
    private final byte[] data;

    private final String event;
    private final String exception;

    private final String remark;

    /**
     * outData, inData and data are adjacent byte[] parameters, so passing them in the wrong order
     * labels them wrongly without any error.
     */
    public NdefEvent(int sequenceNo, Date dateTime, final double timestamp, final float duration, final boolean success, final byte[] outData, final byte[] inData, final byte[] data, String event, String exception, String remark)
    {
        this.sequenceNo = sequenceNo;
        this.dateTime = dateTime;
        this.timestamp = timestamp;
        this.duration = duration;
        this.success = success;
        this.outData = outData;
        this.inData = inData;
        this.data = data;
        this.event = event;
        this.exception = exception;
        this.remark = remark;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public float getDuration() {
        return duration;
    }


    public boolean isSuccess() {
        return success;
    }

    public byte[] getOutData() {
        return outData;
    }

    public byte[] getInData() {
        return inData;
    }

    public byte[] getData() {
        return data;
    }

    public String getEvent() {
        return event;
    }

    public String getException() {
        return exception;
    }

    public String getRemark() {
        return remark;
    }
}
