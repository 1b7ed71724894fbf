/*
 * Converts between raw message bytes and NDEF encoding: wrapping puts the bytes as the payload of
 * a single external-type record typed Constants.TK_NDEF_RECORD_TYPE, and unwrapping parses an NDEF
 * message and returns the payload of the one record of that type.
 */
package net.dalsalix.mc.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;

public class NdefUtils
{
    /**
     * Bytes added by wrapping, measured once at class load as the wrapped length of a 600-byte
     * payload minus 600.
     */
    public static int NdefMessageSizeOverhead = wrapMessageIntoNdef(new byte[600]).length - 600;

    /**
     * Unparsable bytes and a message with no matching record both raise EncodingError; two or more
     * matching records raise Generic from the search below.
     */
    @SneakyThrows
    public static byte[] unwrapMessageFromNdef(byte[] bytes)
    {
        NdefRecord tapkeyNdefRecord;
        try {
            tapkeyNdefRecord = getTapkeyNdefRecord(new NdefMessage(bytes));
        } catch (FormatException e) {
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }
        if (tapkeyNdefRecord == null) {
            throw new ProtocolException(ProtocolError.EncodingError);
        }
        return tapkeyNdefRecord.getPayload();
    }

    @SneakyThrows
    private static NdefRecord getTapkeyNdefRecord(NdefMessage ndefMessage)
    {
        // Records of other types are ignored; a second match throws instead of picking one, so the
        // result is either null or the single match.
        NdefRecord tapkeyNdefRecord = null;

        for (NdefRecord ndefRecord : ndefMessage.getRecords()) {
            if (
                ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE &&
                    Arrays.equals(Constants.TK_NDEF_RECORD_TYPE, ndefRecord.getType())
                ) {
                if (tapkeyNdefRecord != null) {
                    throw new ProtocolException(ProtocolError.Generic);
                }

                tapkeyNdefRecord = ndefRecord;
            }
        }

        return tapkeyNdefRecord;
    }

    public static byte[] wrapMessageIntoNdef(byte[] message)
    {
        NdefRecord ndef = new NdefRecord(
            NdefRecord.TNF_EXTERNAL_TYPE,
            Constants.TK_NDEF_RECORD_TYPE,
            new byte[0],
            message);

        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{ndef});

        return ndefMessage.toByteArray();
    }

}
