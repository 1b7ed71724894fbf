package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implements the Type 4 Tag NDEF API.
 */
public class Type4NdefTagClient implements DisconnectableNdefConnection {

    public Type4NdefTagClient(Iso7816Client connection) {
        this.connection = connection;
        this.wasInitialized = false;
        this.selectedFile = null;
        this.appSelected = false;
    }

    /**
     * Creates a new instance with an already known NDEF message.
     * @param connection The connection used to talk to the tag.
     * @param cachedMessage The NDEF message returned as cached message.
     */
    public Type4NdefTagClient(Iso7816Client connection, byte[] cachedMessage) {
        // selectedFile and appSelected keep their defaults, as in the other constructor. connect
        // still reads the tag and replaces cachedMessage.
        this.connection = connection;
        this.cachedMessage = cachedMessage;
        this.wasInitialized = false;
    }

    @Override
    public void connect() throws IOException {
        this.connection.connect();

        try {
            // Only the first successful connect reads the CC and message. If detection fails,
            // wasInitialized stays false and the next connect retries.
            if (!wasInitialized) {
                detectNdef();
                getNdefMessage();
                wasInitialized = true;
            }
        } catch (IOException ex) {
            // close also forgets the selection, so the retry selects again on the new connection.
            close();
            throw ex;
        }
    }

    /**
     * Ensures the NDEF application and the file with the given id are selected.
     *
     * @param fileId Id of the file to select.
     */
    private void ensureFileSelected(int fileId) throws IOException {
        // Selecting the application forgets the remembered file, so the file is selected again
        // afterwards.
        if (!appSelected) {
            connection.selectApplicationIso(AID_T4T_V2);
            selectedFile = null;
            appSelected = true;
        }
        // Skips the SELECT when this file is already selected. close clears this state.
        if (selectedFile == null || selectedFile != fileId) {
            connection.selectFileIso(fileId);
            selectedFile = fileId;
        }
    }

    /**
     * Reads and parses the capability container to locate the NDEF file.
     */
    private void detectNdef() throws IOException {
        ensureFileSelected(CC_FID);
        // Fifteen bytes cover every field parseCC reads.
        byte[] ccFile = connection.readBinary(0, 0x0F);
        parseCC(ccFile);
    }

    private void parseCC(byte[] ccFile) throws IOException {

        // Layout: CCLEN(2), version(1), MLe(2), MLc(2), TLV tag(1), TLV length(1), file id(2), max
        // size(2), read access(1), write access(1), totalling 15.
        if(ccFile.length < 0x0F){
            throw new IOException("Invalid CC length.");
        }

        int i = 0;

        int clen = (ccFile[i++] & 0xFF) << 8;
        clen |= ccFile[i++] & 0xFF;
        if(clen < 0x0F){
            throw new IOException("Invalid CLEN.");
        }

        // Only mapping version 0x20 is accepted.
        if(ccFile[i++] != 0x20){
            throw new IOException("Invalid CC version.");
        }
        // mLe caps each READ BINARY chunk and mLc each UPDATE BINARY frame. An mLc of 0 makes
        // writes fail in updateBinaryBurst.
        this.mLe = (ccFile[i++] & 0xFF) << 8;
        this.mLe |= ccFile[i++] & 0xFF;
        this.mLc = (ccFile[i++] & 0xFF) << 8;
        this.mLc |= ccFile[i++] & 0xFF;

        if(ccFile[i++] != 0x04){
            throw new IOException("NDEF File Control TLV not found.");
        }

        if(ccFile[i++] != 0x06){
            throw new IOException("NDEF File Control TLV has invalid value length.");
        }

        this.ndefFileId = (ccFile[i++] & 0xFF) << 8;
        this.ndefFileId |= ccFile[i++] & 0xFF;

        // The max size includes the 2-byte NLEN prefix, hence the +2 and -2 elsewhere.
        this.ndefMaxFileSize = (ccFile[i++] & 0xFF) << 8;
        this.ndefMaxFileSize |= ccFile[i++] & 0xFF;

        // Read access must be 0x00. Write access 0x00 means writable, and any other value means
        // read-only.
        if(ccFile[i++] != 0x00){
            throw new IOException("NDEF file not readable.");
        }

        this.writeable = ccFile[i++] == 0x00;
    }

    @Override
    public void close() throws IOException {
        // Cleared so the next connection selects the application and file again.
        this.selectedFile = null;
        this.appSelected = false;
        connection.close();
    }

    @Override
    public byte[] getNdefMessage() throws IOException {
        // Select the NDEF file
        ensureFileSelected(ndefFileId);

        // Read NLEN
        byte[] fileSizeBytes = connection.readBinary(0, 2);
        // NLEN is big-endian at offset 0, and the message follows at offset 2. Example: 0x01 0x23
        // is 291 bytes. NLEN 0 yields an empty array.
        int fileSize = (fileSizeBytes[0] & 0xFF) << 8;
        fileSize |= fileSizeBytes[1] & 0xFF;

        ByteArrayOutputStream outStream = new ByteArrayOutputStream(fileSize);

        // Read fileSize Bytes from file (starting from pos = 2)
        int pos = outStream.size();
        // pos counts message bytes, so the file offset is pos + 2. Example: with mLe 59, 100 bytes
        // are read as 59 then 41. A short reply is accepted, and the next read continues where it
        // ended.
        while (pos < fileSize) {
            int bytesToRead = Math.min(mLe, fileSize - pos);
            byte[] chunk = connection.readBinary(pos + 2, bytesToRead);

            // Reject empty or oversized responses.
            if(chunk == null || chunk.length <= 0 || chunk.length > bytesToRead) {
                throw new IOException("Couldn't read from NDEF file.");
            }

            outStream.write(chunk);
            pos = outStream.size();
        }

        final byte[] ndefBytes = outStream.toByteArray();
        // Every read replaces the cache. Writes do not update it.
        this.cachedMessage = ndefBytes;

        return ndefBytes;
    }

    @Override
    public byte[] getCachedNdefMessage() {
        return this.cachedMessage;
    }

    @Override
    public void writeNdefMessage(byte[] ndefBytes) throws IOException {
        if (ndefBytes == null) {
            throw new IllegalArgumentException();
        }

        if(!writeable){
            throw new IOException("Tag not writeable.");
        }

        final int payloadLength = ndefBytes.length;
        // Message plus NLEN must fit. Example: a max size of 50 allows 48 bytes.
        if(payloadLength + 2 > ndefMaxFileSize){
            throw new IOException("NDEF message too big.");
        }

        ensureFileSelected(ndefFileId);

        // Set NLEN to 0
        connection.updateBinary(new byte[]{0, 0}, 0, 2, 0);

        // NLEN is zeroed first and set last, so an interrupted write leaves the tag reading as
        // empty rather than partial. An empty message ends with NLEN 0.
        if(payloadLength > 0) {
            // Write Ndef File
            connection.updateBinaryBurst(ndefBytes, 0, payloadLength, 2, mLc);

            // Update NLEN
            connection.updateBinary(
                    new byte[] { (byte)((payloadLength >> 8) & 0xFF), (byte)(payloadLength & 0xFF) },
                    0, 2, 0);
        }
    }

    @Override
    public String describe() {
        return "Type4NdefTagClient(" + this.connection.describe() + ")";
    }

    @Override
    public int getMaxSize() {
        // Capacity without the NLEN prefix. It is 0 before connect, because ndefMaxFileSize is
        // still 0.
        return ndefMaxFileSize <= 2 ? 0 : ndefMaxFileSize - 2;
    }

    @Override
    public void forceDisconnection() throws IOException {
        this.connection.forceDisconnection();
    }

    private final static byte[] AID_T4T_V2 = new byte[]{
            (byte) 0xD2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01
    };

    /**
     * File id of the capability container read by detectNdef.
     */
    private static final int CC_FID = 0xE103;

    private final Iso7816Client connection;
    private byte[] cachedMessage;
    private boolean wasInitialized;

    private Integer selectedFile;
    private boolean appSelected;

    private int ndefFileId;
    private int ndefMaxFileSize;
    private boolean writeable;
    private int mLe;
    private int mLc;

    /**
     * Connects to the NFC device, reads the tag's NDEF message and closes
     * the connection again.
     *
     * @param connection The connection used to connect to the NFC device.
     * @return The client, holding the NDEF message read as cached message.
     */
    public static Type4NdefTagClient getInBackground(Iso7816Client connection) throws IOException {

        // connect fills the cache and CC values, and close releases the tag. wasInitialized is now
        // true, so a later connect does not read again.
        Type4NdefTagClient res = new Type4NdefTagClient(connection);

        res.connect();
        res.close();

        return res;
    }
}
