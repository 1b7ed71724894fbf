package net.dalsalix.mc.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a TK tag found by the NFC scanner.
 */
public class TkTag implements Parcelable
{
    /**
     * Intent action for a discovered TK NDEF connection.
     */
    public static final String ACTION_TK_NDEF = TkTag.class.getPackage().getName() + ".NDEFCONNECTION_DISCOVERED";

    /**
     * Key for the intent extra. It uses the package name as prefix, giving
     * "net.dalsalix.mc.nfc.TK_TAG".
     */
    public static final String EXTRA_TK_TAG = TkTag.class.getPackage().getName() + ".TK_TAG";

    private final String tagId;

    public TkTag(String tagId)
    {
        this.tagId = tagId;
    }

    /**
     * Reads back the single string writeToParcel writes. A null id written there reads back as
     * null.
     */
    private TkTag(Parcel src)
    {
        this(src.readString());
    }

    public static final Parcelable.Creator<TkTag> CREATOR = new Creator<TkTag>()
    {
        @Override
        public TkTag createFromParcel(Parcel in)
        {
            return new TkTag(in);
        }

        @Override
        public TkTag[] newArray(int size)
        {
            return new TkTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagId);
    }

    public String getTagId() {
        return tagId;
    }
}
