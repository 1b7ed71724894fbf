package net.dalsalix.mc.tlcp.model;

/**
 * Transport a TLCP connection runs over.
 */
public enum TransportChannel {
    BLE,
    NFC_HCE,
    NFC_RW
}
