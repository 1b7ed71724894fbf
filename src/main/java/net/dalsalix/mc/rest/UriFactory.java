/*
 * Builds the REST and WebSocket endpoint URIs for the mobile client, all as string paths under one
 * root address. Each public method asks uriBuilderFactory for a builder from the current baseUri,
 * adds the api and v1 segments and, when a tenant is set, a t query parameter, then appends
 * resource segments and returns the string. When built with a PreferencesManager, the root follows
 * the test-mode preference, switching between the test and production roots whenever that
 * preference changes. Lock ids given as standard Base64 and raw card UIDs are both turned into
 * URL-safe Base64 before being placed in a URI.
 */
package net.dalsalix.mc.rest;

import android.util.Base64;

import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;

public class UriFactory
{
    /**
     * Sent as the pv query parameter by the card sync, bind, unbind, provisioning and lock sync
     * URIs; it is a fixed value in this class.
     */
    private final String WebSocketProtocolVersion = "2";

    private final PreferencesManager preferencesManager;
    private final String baseProdUri;
    private final String baseTestUri;
    /**
     * When null, no t query parameter is added to any URI.
     */
    private final String tenantId;
    /**
     * Root handed to uriBuilderFactory for every URI; set by updateBaseUri, the second constructor
     * or setBaseUri.
     */
    private String baseUri;
    /**
     * Invoked once per generated URI, so each method starts from whatever baseUri holds at call
     * time.
     */
    private Func1<String, UriBuilder, RuntimeException> uriBuilderFactory;

    /**
     * Registers the preference observer before the initial updateBaseUri call, so every later
     * test-mode switch re-points URIs produced after it; preference keys other than KEY_TEST_MODE
     * are ignored.
     */
    public UriFactory(PreferencesManager preferencesManager, String baseProdUri, String baseTestUri, String tenantId,
                      final Func1<String, UriBuilder, RuntimeException> uriBuilderFactory)
    {
        this.preferencesManager = preferencesManager;
        this.baseProdUri = baseProdUri;
        this.baseTestUri = baseTestUri;
        this.tenantId = tenantId;

        preferencesManager.getPreferencesChangedObservable().addObserver(new Action1<String, RuntimeException>()
        {
            @Override
            public void invoke(String key)
            {
                if (PreferencesManager.KEY_TEST_MODE.equals(key))
                {
                    updateBaseUri();
                }
            }
        });

        this.uriBuilderFactory = uriBuilderFactory;
        this.updateBaseUri();
    }

    /**
     * Fixed-root variant: no preferences manager and no observer, so baseUri changes only through
     * setBaseUri.
     */
    public UriFactory(String baseUri, String tenantId,
                      final Func1<String, UriBuilder, RuntimeException> uriBuilderFactory)
    {
        this.preferencesManager = null;
        this.baseProdUri = null;
        this.baseTestUri = null;
        this.baseUri = baseUri;
        this.tenantId = tenantId;
        this.uriBuilderFactory = uriBuilderFactory;
    }


    /**
     * Reached only from the first constructor and its observer, the only paths where
     * preferencesManager is non-null; for example, with test mode on, baseTestUri becomes the
     * root.
     */
    private void updateBaseUri()
    {
        baseUri = preferencesManager.isTestMode() ? baseTestUri : baseProdUri;
    }

    public String getBaseUri()
    {
        return baseUri;
    }

    /**
     * When the first constructor was used, this explicit root holds only until the next
     * KEY_TEST_MODE change overwrites it.
     */
    public void setBaseUri(String baseUri)
    {
        this.baseUri = baseUri;
    }

    private UriBuilder getUserBaseUri(String userId)
    {
        UriBuilder uri = getBaseApiUriBuilder();
        uri.appendPath("Users");
        uri.appendPath(userId);
        return uri;
    }

    private UriBuilder getMobileBaseUri(String mobileId)
    {
        UriBuilder uri = getBaseApiUriBuilder();
        uri.appendPath("Mobiles");
        uri.appendPath(mobileId);
        return uri;
    }

    private UriBuilder getBaseApiUriBuilder()
    {
        return getBaseApiUriBuilder(true);
    }

    /**
     * Every API URI shares the api and v1 prefix; includeTenant is false only in
     * getBaseApiUriPath.
     */
    private UriBuilder getBaseApiUriBuilder(boolean includeTenant)
    {
        UriBuilder builder = getBaseUriBuilder(includeTenant);
        builder.appendPath("api");
        builder.appendPath("v1");
        return builder;
    }

    private UriBuilder getBaseUriBuilder(boolean includeTenant)
    {
        UriBuilder builder = uriBuilderFactory.invoke(baseUri);
        // The t parameter is added before callers append any path segment.
        if (includeTenant && tenantId != null)
        {
            builder.appendQueryParameter("t", tenantId);
        }
        return builder;
    }

    /**
     * Tenant-free prefix: the root plus api and v1, with no t parameter even when tenantId is set.
     */
    public String getBaseApiUriPath()
    {
        return getBaseApiUriBuilder(false).toString();
    }

    /**
     * Example: with tenantId t1 this gives the segments api, v1 and Config, plus the query t=t1.
     */
    public String getConfigUri()
    {
        return getBaseApiUriBuilder().appendPath("Config").toString();
    }

    private UriBuilder getUserMobileBaseUri(String userId)
    {
        return getUserBaseUri(userId).appendPath("Mobiles");
    }

    public String getCreateMobileUri(String userId)
    {
        return getUserMobileBaseUri(userId).toString();
    }

    public String getUpdateMobileUri(String userId, String mobileId)
    {
        return getUserMobileBaseUri(userId).appendPath(mobileId).toString();
    }

    public String getAuthConfigUri()
    {
        return getBaseApiUriBuilder().appendPath("Auth").appendPath("Auth").appendPath("Config").toString();
    }

    public String getAuthenticationUri()
    {
        return getBaseApiUriBuilder().appendPath("Auth").appendPath("Auth").appendPath("Authenticate2").toString();
    }

    public String getUserInfoUri(boolean includeOwner)
    {
        UriBuilder builder = getBaseApiUriBuilder().appendPath("Auth").appendPath("Auth").appendPath("UserInfo");
        if(includeOwner)
        {
            builder.appendQueryParameter("includeOwner", "true");

        }
        return builder.toString();
    }

    /**
     * A literal $ segment comes before the action name, the same shape used by the Bind,
     * Synchronize, UnformatCard and ProvisionCard URIs.
     */
    public String getRequestKeyUri(String mobileId, int maxProtocolVersion)
    {
        return getMobileBaseUri(mobileId)
                .appendPath("Keys")
                .appendPath("$")
                .appendPath("Request")
                .appendQueryParameter("maxProtocolVersion", Integer.toString(maxProtocolVersion))
                .toString();
    }

    /**
     * keyId is added with appendEncodedPath, while mobileId goes through appendPath.
     */
    public String getGetKeyUri(String mobileId, String keyId)
    {
        return getMobileBaseUri(mobileId)
                .appendPath("Keys")
                .appendEncodedPath(keyId).toString();
    }

    public String getGetNotificationsUri(String mobileId)
    {
        return getMobileBaseUri(mobileId)
                .appendPath("Notifications").toString();
    }

    /**
     * completed is rendered by Boolean.toString, so it is always the text true or false.
     */
    public String getDeleteNotification(String mobileId, String notificationId, boolean completed)
    {
        return getMobileBaseUri(mobileId)
                .appendPath("Notifications")
                .appendEncodedPath(notificationId)
                .appendQueryParameter("completed", Boolean.toString(completed))
                .toString();
    }

    /**
     * A null lastRcl leaves the parameter out; a value of 42 adds lastRcl=42.
     */
    public String getRefreshRclUri(String mobileId, String tlcpLockId, Long lastRcl)
    {
        UriBuilder b = getMobileLockBaseUri(mobileId, tlcpLockId)
                .appendPath("Rcl");
        if (lastRcl != null)
        {
            b.appendQueryParameter("lastRcl", lastRcl.toString());
        }
        return b.toString();
    }

    /**
     * tlcpLockId arrives as standard Base64 and is re-encoded URL-safe before it becomes a path
     * segment; input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private UriBuilder getMobileLockBaseUri(String mobileId, String tlcpLockId)
    {
        return getMobileBaseUri(mobileId)
                .appendPath("Locks")
                .appendPath(encodeBase64UrlParameter(tlcpLockId));
    }

    public String getUpdatePushRecordsUri(String mobileId, String tlcpLockId)
    {
        return getMobileLockBaseUri(mobileId, tlcpLockId)
                .appendPath("PushPackages")
                .toString();
    }

    /**
     * Converts standard Base64 text to the URL-safe alphabet by decoding it to bytes and encoding
     * those bytes again.
     */
    private static String encodeBase64UrlParameter(String value)
    {
        return encodeBase64UrlParameter(Base64.decode(value, Base64.DEFAULT));
    }

    /**
     * Example: the bytes 0xFB 0xFF encode as -_8= rather than +/8=; the = padding stays because
     * NO_PADDING is not set.
     */
    private static String encodeBase64UrlParameter(byte[] value)
    {
        // Specify that the string should not be broken into multiple lines and should be used to be inserted in URLs.
        return Base64.encodeToString(value, Base64.NO_WRAP | Base64.URL_SAFE);
    }


    /**
     * The encoded UID sits as a path segment between two Cards segments, ahead of the $ and
     * Synchronize segments.
     */
    public String getSynchronizeCardUri(byte[] cardUid)
    {
        String base64CardUid = encodeBase64UrlParameter(cardUid);

        return getBaseApiUriBuilder()
                .appendPath("Cards")
                .appendPath(base64CardUid)
                .appendPath("Cards")
                .appendPath("$")
                .appendPath("Synchronize")
                .appendQueryParameter("pv", WebSocketProtocolVersion)
                .toString();
    }

    /**
     * Unlike the card sync URI, the UID comes after the $ and Bind segments, under the owner's
     * BoundCards collection.
     */
    public String getBindCardUri(String ownerId, byte[] cardUid)
    {
        String base64CardUid = encodeBase64UrlParameter(cardUid);
        return getOwnersBaseUri(ownerId)
                .appendPath("BoundCards")
                .appendPath("$")
                .appendPath("Bind")
                .appendPath(base64CardUid)
                .appendQueryParameter("pv", WebSocketProtocolVersion).toString();
    }

    public String getUnformatCardUri(String manufacturerId, byte[] cardUid)
    {
        String base64CardUid = encodeBase64UrlParameter(cardUid);
        return getManufacturersBaseUri(manufacturerId)
                .appendPath("Provisioning")
                .appendPath("$")
                .appendPath("UnformatCard")
                .appendPath(base64CardUid)
                .appendQueryParameter("pv", WebSocketProtocolVersion).toString();
    }

    /**
     * Same shape as getUnformatCardUri, with ProvisionCard as the action segment.
     */
    public String getProvisionCardUri(String manufacturerId, byte[] cardUid)
    {
        String base64CardUid = encodeBase64UrlParameter(cardUid);
        return getManufacturersBaseUri(manufacturerId)
                .appendPath("Provisioning")
                .appendPath("$")
                .appendPath("ProvisionCard")
                .appendPath(base64CardUid)
                .appendQueryParameter("pv", WebSocketProtocolVersion).toString();
    }

    private UriBuilder getManufacturersBaseUri(String manufacturerId)
    {
        return getBaseApiUriBuilder()
                .appendPath("Manufacturers")
                .appendPath(manufacturerId);
    }

    private UriBuilder getOwnerBaseUriBuilder()
    {
        return getBaseApiUriBuilder().appendPath("Owners");
    }

    private UriBuilder getOwnersBaseUri(String ownerId)
    {
        return getOwnerBaseUriBuilder().appendPath(ownerId);
    }

    /**
     * Owners collection without any owner id segment.
     */
    public String getOwnerBaseUri()
    {
        return getOwnerBaseUriBuilder().toString();
    }

    /**
     * Built under the Users path through getUserBaseUri, so ownerId fills the user segment.
     */
    public String getGetCardByUidUri(String ownerId, byte[] cardUid)
    {
        String base64CardUid = encodeBase64UrlParameter(cardUid);
        return getUserBaseUri(ownerId)
                .appendPath("CardUids")
                .appendPath(base64CardUid).toString();
    }

    public String getGetBoundCardGrantsUri(String ownerId, String cardId)
    {
        return getBoundCardBaseUri(ownerId, cardId).appendPath("Grants").toString();
    }

    public String getBoundCardUri(String ownerId, String cardId)
    {
        return getBoundCardBaseUri(ownerId, cardId).toString();
    }

    public String getBoundCardEraseUri(String ownerId, String cardId)
    {
        return getBoundCardBaseUri(ownerId, cardId).appendPath("Erase").toString();
    }

    /**
     * Shared prefix for the bound-card, grants, erase and available-locks URIs.
     */
    private UriBuilder getBoundCardBaseUri(String ownerId, String cardId)
    {
        return getOwnersBaseUri(ownerId).appendPath("BoundCards").appendPath(cardId);
    }

    public String getCardAvailableLocksUri(String ownerId, String cardId)
    {
        return getBoundCardBaseUri(ownerId, cardId).appendPath("AvailableLocks").toString();
    }

    public String getOwnerGrantsUri(String ownerId)
    {
        return getOwnersBaseUri(ownerId).appendPath("Grants").toString();
    }

    public String getOwnerGrantsDeleteFromCardUri(String ownerId, String grantPersistentId)
    {
        return getOwnersBaseUri(ownerId).appendPath("Grants")
                .appendPath(grantPersistentId).appendPath("DeleteFromCard").toString();
    }

    public String getBoundLocksUri(String ownerId)
    {
        return getBoundLocksBaseUri(ownerId).toString();
    }

    private UriBuilder getBoundLocksBaseUri(String ownerId)
    {
        return getOwnersBaseUri(ownerId).appendPath("BoundLocks");
    }

    private UriBuilder getPhysicalLocksBaseUri(String ownerId)
    {
        return getOwnersBaseUri(ownerId).appendPath("PhysicalLocks");
    }

    public String getPassThroughUri()
    {
        return getBaseApiUriBuilder().appendPath("Direct").appendPath("Ttcp").toString();
    }

    /**
     * pv is always present; hint is added only when byMobileId is non-null.
     */
    public String getLockSyncUri(String byMobileId)
    {
        UriBuilder builder = getLockSyncBaseUri().appendPath("Synchronize")
                .appendQueryParameter("pv", WebSocketProtocolVersion);
        if(byMobileId != null)
        {
            builder = builder.appendQueryParameter("hint", byMobileId);
        }
        return builder.toString();
    }

    private UriBuilder getLockSyncBaseUri()
    {
        return getBaseApiUriBuilder().appendPath("Direct").appendPath("LockSync");
    }

    /**
     * A null lockIdBase64 leaves out the lock segment; otherwise it must be standard Base64. Both
     * flags are always sent, so true and false give authorizeOwner=true and force=false.
     */
    public String getLockBindUri(String ownerId, String lockIdBase64,
                                 boolean authorizeOwner, boolean force)
    {
        UriBuilder builder = getPhysicalLocksBaseUri(ownerId)
                .appendPath("$")
                .appendPath("Bind");
        if(lockIdBase64 != null)
        {
            builder = builder.appendPath(encodeBase64UrlParameter(lockIdBase64));
        }
        return builder
                .appendQueryParameter("authorizeOwner", authorizeOwner ? "true" : "false")
                .appendQueryParameter("force", force ? "true" : "false")
                .appendQueryParameter("pv", WebSocketProtocolVersion)
                .toString();
    }

    /**
     * Here the lock id goes into the lockId query parameter instead of the path, and only when it
     * is non-null.
     */
    public String getLockUnbindUri(String lockIdBase64)
    {
        UriBuilder builder = getLockSyncBaseUri()
                .appendPath("Unbind")
                .appendQueryParameter("pv", WebSocketProtocolVersion);
        if(lockIdBase64 != null)
        {
            builder = builder.appendQueryParameter("lockId", encodeBase64UrlParameter(lockIdBase64));
        }
        return builder.toString();
    }

    public String getUserGrantUri(String ownerId, String grantIdString)
    {
        return getUserBaseUri(ownerId)
                .appendPath("UserGrants")
                .appendPath(grantIdString).toString();
    }

    /**
     * tlcpLockIdString must be standard Base64; it becomes the URL-safe tlcpLockId query parameter
     * after the package segment.
     */
    public String getDownloadFirmwareUri(String tlcpLockIdString, String firmwarePackageId)
    {
        return getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwarePackageId)
                .appendPath("package")
                .appendQueryParameter("tlcpLockId", encodeBase64UrlParameter(tlcpLockIdString))
                .toString();
    }

    public String getFirmwareInfoUri(String firmwarePackageId)
    {
        return getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwarePackageId)
                .toString();
    }
}
