package com.example.android.nfc.record;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.desfire.Utils;

/**
 * A utility class for parsing URI records.  See NFC Forum "URI Record Type Definition"
 * section 3.2.2 for details.
 */
public class UriRecord {
    public static final String RECORD_TYPE = "UriRecord";
    private static final String TAG = "UriRecord";

    /**
     * Mapping from int to URI Identifier String.
     * URI Record Type Definition section 3.2.2, Table 3
     */
    private static final Map<Byte, String> URI_PREFIX_MAP;
    static {
        // Keys are boxed bytes, so lookups must pass a Byte, as payload[0] does by autoboxing.
        // Only codes 0x00 through 0x23 are present, and 0x00 adds no prefix.
        Map<Byte, String> uriPrefixMap = new HashMap<>();
        uriPrefixMap.put((byte)0x00, "");
        uriPrefixMap.put((byte)0x01, "http://www.");
        uriPrefixMap.put((byte)0x02, "https://www.");
        uriPrefixMap.put((byte)0x03, "http://");
        uriPrefixMap.put((byte)0x04, "https://");
        uriPrefixMap.put((byte)0x05, "tel:");
        uriPrefixMap.put((byte)0x06, "mailto:");
        uriPrefixMap.put((byte)0x07, "ftp://anonymous:anonymous@");
        uriPrefixMap.put((byte)0x08, "ftp://ftp.");
        uriPrefixMap.put((byte)0x09, "ftps://");
        uriPrefixMap.put((byte)0x0A, "sftp://");
        uriPrefixMap.put((byte)0x0B, "smb://");
        uriPrefixMap.put((byte)0x0C, "nfs://");
        uriPrefixMap.put((byte)0x0D, "ftp://");
        uriPrefixMap.put((byte)0x0E, "dav://");
        uriPrefixMap.put((byte)0x0F, "news:");
        uriPrefixMap.put((byte)0x10, "telnet://");
        uriPrefixMap.put((byte)0x11, "imap:");
        uriPrefixMap.put((byte)0x12, "rtsp://");
        uriPrefixMap.put((byte)0x13, "urn:");
        uriPrefixMap.put((byte)0x14, "pop:");
        uriPrefixMap.put((byte)0x15, "sip:");
        uriPrefixMap.put((byte)0x16, "sips:");
        uriPrefixMap.put((byte)0x17, "tftp:");
        uriPrefixMap.put((byte)0x18, "btspp://");
        uriPrefixMap.put((byte)0x19, "btl2cap://");
        uriPrefixMap.put((byte)0x1A, "btgoep://");
        uriPrefixMap.put((byte)0x1B, "tcpobex://");
        uriPrefixMap.put((byte)0x1C, "irdaobex://");
        uriPrefixMap.put((byte)0x1D, "file://");
        uriPrefixMap.put((byte)0x1E, "urn:epc:id:");
        uriPrefixMap.put((byte)0x1F, "urn:epc:tag:");
        uriPrefixMap.put((byte)0x20, "urn:epc:pat:");
        uriPrefixMap.put((byte)0x21, "urn:epc:raw:");
        uriPrefixMap.put((byte)0x22, "urn:epc:");
        uriPrefixMap.put((byte)0x23, "urn:nfc:");
        URI_PREFIX_MAP = uriPrefixMap;
    }

    private static final byte[] EMPTY = new byte[0];

    private final Uri mUri;

    private UriRecord(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Convert {@link android.nfc.NdefRecord} into a {@link com.example.android.nfc.record.UriRecord}.
     * @throws IllegalArgumentException if the NdefRecord is not a valid URI Record.
     */
    public static UriRecord parse(NdefRecord record) {
        // Only well-known and absolute-URI TNFs are accepted. Every other TNF ends in
        // IllegalArgumentException, which isUri relies on.
        short tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            return parseWellKnown(record);
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return parseAbsolute(record);
        }
        throw new IllegalArgumentException("Unknown TNF " + tnf);
    }

    /** Parse and absolute URI record */
    private static UriRecord parseAbsolute(NdefRecord record) {
        // Absolute URIs carry no identifier byte, so the whole payload is the URI text in UTF-8.
        byte[] payload = record.getPayload();
        Uri uri = Uri.parse(new String(payload, Charset.forName("UTF-8")));
        return new UriRecord(uri);
    }

    /** Parse and well known type URI record */
    private static UriRecord parseWellKnown(NdefRecord record) {
        byte[] payload = record.getPayload();

        /*
         * payload[0] contains the URI Identifier Code, per the
         * NFC Forum "URI Record Type Definition" section 3.2.2.
         *
         * payload[1]...payload[payload.length - 1] contains the rest of
         * the URI.
         */
        String prefix = Arrays.equals(record.getType(), NdefRecord.RTD_URI) && payload.length > 0 ? URI_PREFIX_MAP.get(payload[0]) : null;
        if (prefix == null) throw new IllegalArgumentException("Not a URI record");
        byte[] prefixBytes = prefix.getBytes(Charset.forName("UTF-8"));
        byte[] uriExceptFirstByte = Arrays.copyOfRange(payload, 1, payload.length);
        byte[] uriBytes = Utils.concatBytes(prefixBytes, uriExceptFirstByte);

        Uri uri = Uri.parse(new String(uriBytes, Charset.forName("UTF-8")));
        return new UriRecord(uri);
    }

    /**
     * Returns whether {@link android.nfc.NdefRecord} has a valid URI Record
     */
    public static boolean isUri(NdefRecord record) {
        // Only IllegalArgumentException becomes false. The parsed record is built and then thrown
        // away.
        try {
            parse(record);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
