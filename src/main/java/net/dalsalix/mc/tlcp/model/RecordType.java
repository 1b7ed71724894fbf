package net.dalsalix.mc.tlcp.model;

/**
 * Type of a record. The ordinal is the value on the wire, so the order must not change.
 */
public enum RecordType {
    Message,
    PublicState,
    SessionNonce,
    Response,
    CryptContainer,
    Command,
    AuthRef,
    ControlEvent
}
