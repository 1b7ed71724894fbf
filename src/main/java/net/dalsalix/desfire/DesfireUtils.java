package net.dalsalix.desfire;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.IsoDepConnection;

public class DesfireUtils {


    /**
     * Lets callers always send ISO APDUs. If the target speaks only natively, commands are
     * unwrapped to native frames and replies are rewrapped.
     */
    public static IsoDepConnection translateDesfireToIso(final IsoDepConnection desfireConnection)
    {
        return new IsoDepConnection() {
            // Null until connect() has probed the target; transceive refuses to run before then.
            private Boolean targetInIsoMode = null;


            @Override
            public byte[] transceive(byte[] apdu) throws IOException {
                if (targetInIsoMode == null)
                    throw new IOException();

                // If the target is not yet in ISO mode, translate
                // from ISO APDU to native DESFire command.
                if (!targetInIsoMode)
                    apdu = unwrapIsoApdu(apdu);

                byte[] response = desfireConnection.transceive(apdu);

                // If the target is not yet in ISO mode, translate
                // from native DESFire response to ISO APDU response.
                if (!targetInIsoMode)
                    response = wrapResponse(response);

                return response;
            }

            private byte[] unwrapIsoApdu(byte[] apdu) throws IOException {
                APDU isoApdu;
                try {
                    isoApdu = APDU.parse(apdu);
                } catch (IllegalArgumentException ex) {
                    throw new IOException(ex);
                }

                // As this is a native DESFire connection,
                // the ISO CLA MUST be 0x90.
                if (isoApdu.getCla() != 0x90)
                    throw new IOException();

                // The native frame is the INS byte followed by the data; CLA, P1 and P2 are
                // dropped.
                return Utils.concatBytes(
                        new byte[] { (byte)isoApdu.getIns() },
                        isoApdu.getData() == null ? new byte[0] : isoApdu.getData());
            }

            private byte[] wrapResponse(byte[] nativeResponse) throws IOException {
                // An empty native reply has no status byte to rewrap.
                if (nativeResponse.length < 1)
                    throw new IOException();

                // Native replies lead with the status byte, which moves to the end after 0x91.
                // Example: {0x00, 0xAA} becomes {0xAA, 0x91, 0x00}.
                return Utils.concatBytes(
                        Arrays.copyOfRange(nativeResponse, 1, nativeResponse.length),
                        new byte[] {
                                (byte) 0x91,
                                nativeResponse[0]
                        });
            }

            @Override
            public void setTimeout(int milliseconds) {
                desfireConnection.setTimeout(milliseconds);
            }

            @Override
            public int getTimeout() {
                return desfireConnection.getTimeout();
            }

            @Override
            public void connect() throws IOException {
                desfireConnection.connect();

                // If the target answers with a status trailer, it is in ISO mode.
                try {
                    // A reply of two or more bytes is taken as an ISO status trailer.
                    byte[] dummyResponse = desfireConnection.transceive(DUMMY_ISO_FRAME);
                    targetInIsoMode = (dummyResponse.length >= 2);
                } catch (IOException ex) {
                    // If sending to native DESFire target, this command will fail,
                    // as we have a mucked up APDU.
                    // The target is then taken to be in native mode.
                    targetInIsoMode = false;
                }
            }

            @Override
            public void close() throws IOException {
                desfireConnection.close();
            }

            @Override
            public String describe() {
                return "translateDesfireToIso->" + desfireConnection.describe();
            }
        };
    }

    /**
     * Used only as a probe; the length of its reply decides the mode, not its content.
     */
    private final static byte[] DUMMY_ISO_FRAME =
            new byte[] { 0x00, (byte)0xB0, 0x00, 0x00, 0x01 };

    public static void configureDesfireSettings(IsoDepConnection isoDepConnection) {
        // Milliseconds, as the setTimeout parameter names it.
        isoDepConnection.setTimeout(500);
    }
}
