package net.dalsalix.mc.model;

/***
 * Environment information for the web app.
 */
@SuppressWarnings({"SameParameterValue", "unused", "WeakerAccess"})
public class WebAppEnvironment {
    /**
     * The platform
     */
    public String platform;
    /**
     * Detailed os version
     */
    public String osVersion;
    /**
     * Api end point URL
     */
    public String apiBaseUrl;
    /**
     * Tenant name
     */
    public String tenantId;
    /**
     * Base URL of the web UI
     */
    public String uiBaseUrl;
    /**
     * A build string
     */
    public String buildString;
    /**
     * The version of the Android app
     */
    public String version;
    /**
     * Numeric version
     */
    public int versionCode;
    /**
     * App package name
     */
    public String packageName;
    /**
     * App name
     */
    public String appName;
    /**
     * Text with info on open source licenses used by the app
     */
    public String openSourceLicenceText;

    /**
     * Instantiates the web app environment.
     *
     * @param platform              The platform.
     * @param osVersion             The os version.
     * @param apiBaseUrl            The rest API base URL.
     * @param tenantId              The tenant identifier.
     * @param uiBaseUrl             The UI base URL.
     * @param buildString           The build string.
     * @param version               The version.
     * @param versionCode           The version code.
     * @param packageName           Name of the package.
     * @param appName               Name of the application.
     * @param openSourceLicenceText The open source licence text.
     */
    public WebAppEnvironment(
            String platform,
            String osVersion,
            String apiBaseUrl,
            String tenantId,
            String uiBaseUrl,
            String buildString,
            String version,
            int versionCode,
            String packageName,
            String appName,
            String openSourceLicenceText) {
        // Each argument is stored exactly as given, with no null, empty or format checks.
        this.platform = platform;
        // All fields stay public and writable, so code holding this object can change any value
        // after construction.
        this.osVersion = osVersion;
        this.apiBaseUrl = apiBaseUrl;
        this.tenantId = tenantId;
        this.uiBaseUrl = uiBaseUrl;
        this.buildString = buildString;
        this.version = version;
        // versionCode is a primitive int, so unlike the string fields it can never be null. Zero
        // or negative values are stored unchanged.
        this.versionCode = versionCode;
        this.packageName = packageName;
        this.appName = appName;
        this.openSourceLicenceText = openSourceLicenceText;
    }
}
