/*
 * String identifiers for unauthorized and server-error REST failures.
 */
package net.dalsalix.mc.rest;

public class RestErrorCodes {

    public static final String Unauthorized = "RestHandler.Unauthorized";
    public static final String ServerError = "RestHandler.ServerError";

}
