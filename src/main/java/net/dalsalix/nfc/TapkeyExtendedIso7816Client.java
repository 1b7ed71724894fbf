/*
 * Adds a waiting-time-extension loop on top of the ISO 7816 client. When customWtx is set, connect
 * probes the card with a WTX-possible command and enables the loop only if the reply starts with
 * 90 00. Any failure during the probe closes the connection before the exception is rethrown.
 * While the loop is enabled, each response equal to the WTX request status is answered with a
 * continue command until a different response arrives.
 */
package net.dalsalix.nfc;

import java.io.IOException;
import java.util.Arrays;

/**
 * Enables the extended ISO7816 capability (WTX).
 */
public class TapkeyExtendedIso7816Client extends Iso7816Client {

    private static final byte[] WTX_RESPONSE_APDU = new byte[]{
            TapkeyApduContstants.CLA,
            TapkeyApduContstants.WTX_INS,
            TapkeyApduContstants.WTX_Continue_P1,
            0
    };

    private static final byte[] WTX_POSSIBLE_APDU = new byte[]{
            TapkeyApduContstants.CLA,
            TapkeyApduContstants.WTX_INS,
            TapkeyApduContstants.WTX_Possible_P1,
            0
    };

    public final boolean customWtx;

    /**
     * Creates a new TapkeyExtendedIso7816Client instance.
     * @param tag Underlying NFC tag.
     * @param customWtx Enables vendor specific extensions that are not
     *                  part of ISO 7816.
     */
    public TapkeyExtendedIso7816Client(IsoDepConnection tag, boolean customWtx) {
        super(tag);

        this.customWtx = customWtx;
    }

    /**
     * This stays null until connect runs, and transceive unboxes it, so sending a command first
     * throws NullPointerException.
     */
    public Boolean customWtxEnabled = null;

    @Override
    public void connect() throws IOException {

        super.connect();

        try {
            if (customWtx) {
                byte[] wtxPossibleResponse = super.transceive(WTX_POSSIBLE_APDU);
                customWtxEnabled = wtxPossibleResponse[0] == (byte)0x90 && wtxPossibleResponse[1] == 0x00;
            } else {
                customWtxEnabled = false;
            }
        } catch (IOException ex) {
            super.close();
            throw ex;
        } catch (RuntimeException ex) {
            super.close();
            throw ex;
        }
    }

    @Override
    protected byte[] transceive(byte[] data) throws IOException {

        byte[] response = super.transceive(data);

        // Only an exact two-byte match counts, so a data response that ends in those bytes is
        // passed through.
        while (customWtxEnabled && Arrays.equals(response, TapkeyApduContstants.WTX_RequestWtxResponse)) {
            // Continue during WTX request

            response = super.transceive(WTX_RESPONSE_APDU);
        }

        return response;
    }
}
