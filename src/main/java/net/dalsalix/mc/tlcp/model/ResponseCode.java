/*
 * Int constants for command outcomes: Undefined is 0 and Ok is 1. Codes 2 to 13 name distinct
 * failure causes, such as version, certificate, binding, revocation list, nonce, authorization,
 * lock-mode and assembly errors, so a caller can tell success only by comparing against Ok.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Response codes for different commands sent from an upper layer.
 */
public class ResponseCode {

    public static final int Undefined = 0;
    public static final int Ok = 1;
    public static final int GenericError = 2;
    public static final int UnsupportedVersion = 3;
    public static final int UnsupportedCommand = 4;
    public static final int CertificateDateTimeInvalid = 5;
    public static final int CertificateChainBroken = 6;
    public static final int InvalidBinding = 7;
    public static final int MissingRevocationList = 8;
    public static final int SessionNonceExpired = 9;
    public static final int NoAuthorizationFound = 10;
    public static final int WrongLockMode = 11;
    public static final int NotFullyAssembled = 12;
    public static final int CertificateTemporarilyRejected = 13;
}
