package net.dalsalix.mc.manager.idenitity;

/**
 * The error code is compared by string equality, so providers must raise exactly this value.
 */
public class IdentityProviderErrorCodes {
    /**
     * Error code indicates, that the refresh of the token with the underlying identity provider failed.
     */
    public static final String TokenRefreshFailed = "IdentityProvider.TokenRefreshFailed";
}
