package net.dalsalix.nfc;

/**
 * Defines NFC tag technologies.
 */
public interface TkTagTechnology {
    /**
     * Only these two technologies are defined, and the codes must stay distinct.
     */
    int ISO_DEP = 3;
    int NDEF = 6;
}
