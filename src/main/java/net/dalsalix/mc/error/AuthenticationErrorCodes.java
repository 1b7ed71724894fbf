/*
 * Holds authentication error code strings, each equal to its constant's name, so the code text
 * itself is what gets passed and compared.
 */
package net.dalsalix.mc.error;

public class AuthenticationErrorCodes {


    public static final String VerificationFailed = "VerificationFailed";
    public static final String EmailNotVerified = "EmailNotVerified";
    public static final String EmailAlreadyExists = "EmailAlreadyExists";
    public static final String TooManyAttempts = "TooManyAttempts";
    public static final String EmailAddressInUse = "EmailAddressInUse";

}
