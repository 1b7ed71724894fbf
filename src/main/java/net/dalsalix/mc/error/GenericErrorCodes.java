package net.dalsalix.mc.error;

/**
 * Error codes shared across features. Each value is the same text as its constant name, so
 * comparing a code string against these constants works on plain text.
 */
public class GenericErrorCodes {

    /**
     * An unspecified error.
     */
    public static final String GenericError = "GenericError";

    /**
     * The requested operation is not supported on the current platform.
     */
    public static final String NotSupported = "NotSupported";

    /**
     * No connectivity.
     */
    public static final String NoNetworkConnection = "NoNetworkConnection";

    /**
     * The action was canceled by the caller.
     */
    public static final String Canceled = "Canceled";

    /**
     * The action was already in progress.
     */
    public static final String InProgress = "InProgress";

    /**
     * Permission denied
     */
    public static final String PermissionDenied = "PermissionDenied";

    /**
     * User should see a permission rationale
     */
    public static final String ShowPermissionRationale = "ShowPermissionRationale";

    /**
     * The user has no owner account
     */
    public static final String NoOwnerAccount = "NoOwnerAccount";
}
