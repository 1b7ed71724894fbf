package net.dalsalix.mc.model.auth0;

/**
 * Data of an Auth0 sign-in, kept in the data context.
 */
public class Auth0Data {
}
