/*
 * Builds short ISO 7816-4 command APDUs for SELECT, READ BINARY and UPDATE BINARY, plus a non-ISO
 * disconnect command, and sends them over a DataConnection. Each command checks that its response
 * ends in status 90 00 and throws IOException otherwise. Every exchange goes through the protected
 * transceive, so a subclass can override it to act on each response. connect and close are passed
 * straight to the connection.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.nfc.ce.ISO7816Constants;

/**
 * Interface of the ISO 7816 functions to a DataConnection.
 */
public class Iso7816Client implements Disconnectable {

    public Iso7816Client(DataConnection tag) {
        this.tag = tag;
    }

    public void connect() throws IOException{
        tag.connect();
    }

    public void close() throws IOException{
        tag.close();
    }

    protected byte[] transceive(byte[] data) throws IOException{
        return tag.transceive(data);
    }

    public void selectApplicationIso(byte[] appDfName) throws IOException {
        selectIsoFile(appDfName, true);
    }

    /**
     * The 16-bit file id is sent big-endian in two bytes, so 0xE103 becomes E1 03.
     */
    public void selectFileIso(int isoFileId) throws IOException {
        byte[] dfName = new byte[]{
                (byte)((isoFileId >> 8) & 0xFF),
                (byte)(isoFileId & 0xFF)
        };
        selectIsoFile(dfName, false);
    }

    private void selectIsoFile(byte[] dfName, boolean isApplication) throws IOException {

        verifyIso7816Compliant();

        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0);
        cmd.write(ISO7816Constants.INS_SELECT_FILE);
        // P1 04 selects by DF name (an application id), and 02 selects an elementary file under
        // the current DF.
        cmd.write(isApplication ? 0x04 : 0x02);
        cmd.write(0x00);
        // A single Lc byte is followed by the name, and no Le byte is appended.
        cmd.write((byte)dfName.length);
        cmd.write(dfName);

        byte[] response = transceive(cmd.toByteArray());

        verifyIsoResponseSuccess(response);
    }

    private void verifyIsoResponseSuccess(byte[] response) throws IOException {

        final int l = response.length;
        if(l < 2){
            throw new IOException("Error, response too short.");
        }

        // The status word is the last two bytes, and any value other than 90 00 is reported with
        // its hex text.
        if(response[l - 2] != (byte)0x90
                || response[l - 1] != 0){
            throw new IOException("Error "+Utils.bytesToHexString(new byte[]{
                    response[l-2], response[l-1]}));
        }
    }

    public byte[] readBinary(int offset, int length) throws IOException {

        verifyIso7816Compliant();

        // The offset is kept to 15 bits so that bit 8 of P1 stays clear and P1-P2 read as a plain
        // offset.
        if (offset > 0x7FFF || offset < 0) {
            throw new IllegalArgumentException();
        }
        if (length > 0xFF) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0);
        cmd.write(ISO7816Constants.INS_READ_BINARY);
        cmd.write((offset >> 8) & 0xFF);
        cmd.write(offset & 0xFF);
        // Le is one byte, and a length of 0 is sent as Le 00, which in short APDUs asks for up to
        // 256 bytes.
        cmd.write((byte) length);

        byte[] response = transceive(cmd.toByteArray());

        verifyIsoResponseSuccess(response);

        // Strips the two status bytes and returns only the data.
        return Arrays.copyOfRange(response, 0, response.length - 2);
    }

    public int updateBinary(byte[] data, int srcIdx, int length, int trgOffset) throws IOException {

        verifyIso7816Compliant();

        if (trgOffset > 0x7FFF) {
            throw new IllegalArgumentException();
        }
        if (length > 0xFF) {
            throw new IllegalArgumentException();
        }
        if (length == 0) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0);
        cmd.write(ISO7816Constants.INS_UPDATE_BINARY);
        cmd.write(trgOffset >> 8);
        cmd.write(trgOffset & 0xFF);
        cmd.write((byte) length);
        cmd.write(data, srcIdx, length);

        byte[] response = transceive(cmd.toByteArray());

        verifyIsoResponseSuccess(response);

        // Returns the requested length only after the card reports success.
        return length;
    }

    private void verifyIso7816Compliant() {
        if (!iso7816Compliant) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Splits the write into frames of at most maxFrameDataLength bytes and moves the source index
     * and the target offset forward together. For example, a length of 600 with a maximum of 255
     * sends 255, 255 and 90 bytes. A length of 0 sends nothing and returns 0.
     */
    public int updateBinaryBurst(byte[] data, int srcIdx, int length, int trgOffset, int maxFrameDataLength) throws IOException {
        if(maxFrameDataLength <= 0)
            throw new IOException();

        int written = 0;
        while(written < length) {
            int wrNow = Math.min(length - written, maxFrameDataLength);
            written += updateBinary(data, srcIdx + written, wrNow, trgOffset + written);
        }
        return written;
    }

    @Override
    public void forceDisconnection() throws IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        // Uses the non-ISO class byte and the disconnect instruction with P1 and P2 set to zero
        // and no body or Le, but still expects 90 00.
        cmd.write(TapkeyApduContstants.CLA);
        cmd.write(TapkeyApduContstants.ForceDisconnection_INS);
        cmd.write(0x00);
        cmd.write(0x00);

        byte[] response = transceive(cmd.toByteArray());

        verifyIsoResponseSuccess(response);
    }

    public String describe() {
        // Uses the connection's own describe text when it is an IsoDepConnection, and its toString
        // otherwise.
        return "Iso7816Client(" + (tag instanceof IsoDepConnection ? ((IsoDepConnection)tag).describe() : tag.toString()) + ")";
    }

    private final DataConnection tag;
    private final boolean iso7816Compliant = true;
}
