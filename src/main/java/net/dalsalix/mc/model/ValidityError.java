/*
 * Lists the outcome codes that the lock relay commands put in a SyncLockResult, where any code
 * other than Ok makes a command treat the step as failed.
 */
package net.dalsalix.mc.model;

public enum ValidityError
{
    Ok,
    Generic,
    NfcTransportError,
    IllegalCardState,
    Forbidden,
    ConcurrencyError,

    LockProtocolError,
    UnexpectedLockResponseError,
    UnknownCard,
    IllegalLockState,
    WrongLockMode,
    LockFwTooOld,
    DifferentDevice,
    LockBound,
    SessionBroken,
    RecoverableCardProtocolError,
    CardProtocolError,

    NetworkRelatedError,
    ServerSideError,
    NfcCommunicationError,
    TransportProtocolError
}
