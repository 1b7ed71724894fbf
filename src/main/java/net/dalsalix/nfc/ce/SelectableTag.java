/*
 * Base class for an emulated card application identified by an AID. It answers SELECT for that
 * AID, rejects other commands until it is selected, and hands later commands to subclasses through
 * processCommandApduInternal until onDeactivated clears the selection.
 */
package net.dalsalix.nfc.ce;

import java.util.Arrays;

import net.dalsalix.nfc.APDU;

public class SelectableTag {
    private final byte[] aid;
    private boolean appSelected;

    public SelectableTag(byte[] aid) {
        this.aid = aid;
    }

    public byte[] processCommandApdu(byte[] apdu, final ResponseConsumer responseConsumer)
    {
        APDU parsedApdu = APDU.parse(apdu);

        // Only CLA 0, SELECT with P1 4, the low two P2 bits zero and data exactly equal to aid
        // count as selection; a matching SELECT is accepted again while already selected.
        if(parsedApdu.getCla() == 0 && parsedApdu.getIns() == ISO7816Constants.INS_SELECT_FILE && parsedApdu.getP1() == 4 && (parsedApdu.getP2() & 3) == 0 && Arrays.equals(parsedApdu.getData(), aid)) {
            appSelected = true;
            onSelected(parsedApdu);
            return ISO7816Constants.SW_NO_ERROR;
        } else if(!appSelected) {
            return ISO7816Constants.SW_FILE_NOT_FOUND;
        } else {
            if(!processCommandApduInternal(parsedApdu, responseConsumer)) {
                return ISO7816Constants.SW_FUNC_NOT_SUPPORTED;
            } else {
                // null means the subclass accepted the command and replies, if at all, through
                // responseConsumer.
                return null;
            }
        }
    }

    protected void onSelected(APDU apdu) {

    }

    protected boolean processCommandApduInternal(APDU apdu, final ResponseConsumer responseConsumer) {
        return false;
    }

    /**
     * reason is not examined here.
     */
    public void onDeactivated(int reason) {
        appSelected = false;
    }

    public interface ResponseConsumer {
        void sendResponseApdu(byte[] response);
    }
}
