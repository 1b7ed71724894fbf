package net.dalsalix.mc.manager;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.utils.Observable;

/**
 * Manages crypt artifacts (keys), their grants, revocation lists and push packages, both cached
 * locally and queried from the server.
 */
public interface KeyManager
{
    /**
     * Fires whenever keys, grants or revocation lists change, and when push packages are deleted;
     * updating push packages does not fire it.
     *
     * @return Observable of key updates.
     */
    Observable<Void> getKeyUpdateObservable();

    /**
     * Deletes the key of a mobile for a lock.
     *
     * @param userId              User id.
     * @param mobileDeviceId      Mobile id.
     * @param lockId              Lock id.
     * @param oldCryptArtifactsId If given, the key is deleted only if its id matches.
     * @return False if the stored key's id didn't match.
     */
    boolean deleteKey(String userId, String mobileDeviceId, String lockId, String oldCryptArtifactsId);

    /**
     * Returns the cached crypt artifacts, or queries new or renewed ones if renewal is due.
     *
     * @param userId             User id.
     * @param mobileDeviceId     Mobile id.
     * @param lockId             Lock id.
     * @param currentRclSerialNo The lock's revocation list serial number.
     * @param referenceDate      The lock's time.
     * @param cancellationToken  Cancellation token.
     * @return The crypt artifacts and whether they came from the cache.
     */
    Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(
            String userId,
            String mobileDeviceId,
            String lockId,
            Long currentRclSerialNo,
            Date referenceDate,
            CancellationToken cancellationToken);

    /**
     * @param user   User.
     * @param lockId Lock id.
     * @return The user's unexpired cached crypt artifacts for the lock, or null.
     */
    CryptArtifacts getCryptArtifactsFromCache(User user, String lockId);

    /**
     * @param userId         User id.
     * @param mobileDeviceId Mobile id.
     * @param lockId         Lock id.
     * @return The mobile's unexpired cached crypt artifacts for the lock, or null.
     */
    CryptArtifacts getCryptArtifactsForMobile(String userId, String mobileDeviceId, String lockId);

    /**
     * Stores crypt artifacts that belong to the device rather than a user.
     *
     * @param deviceId       Device id.
     * @param cryptArtifacts Crypt artifacts.
     */
    void saveCryptArtifactsForDevice(String deviceId, CryptArtifacts cryptArtifacts);

    /**
     * @param deviceId Device id.
     */
    void deleteCryptArtifactsForDevice(String deviceId);

    /**
     * @param userId   User id.
     * @param deviceId Device id.
     * @return The device's unexpired crypt artifacts, or null.
     */
    CryptArtifacts getCryptArtifactsForDevice(String userId, String deviceId);

    /**
     * Updates the revocation list of the cached crypt artifacts from the server.
     *
     * @param userId            User id.
     * @param mobileDeviceId    Mobile id.
     * @param lockId            Lock id.
     * @param cancellationToken Cancellation token.
     */
    Promise<Void> refreshRclAsync(String userId, String mobileDeviceId, String lockId, CancellationToken cancellationToken);

    /**
     * Replaces the stored push packages of a lock with the server's.
     *
     * @param mobileDeviceId    Mobile id.
     * @param lockId            Lock id.
     * @param cancellationToken Cancellation token.
     */
    Promise<Void> updatePushRecordsAsync(String mobileDeviceId, String lockId, CancellationToken cancellationToken);

    /**
     * @param lockId Lock id.
     * @return The stored push packages of the lock, or null.
     */
    List<PushPackage> getPushPackages(String lockId);

    /**
     * @param lockId Lock id.
     */
    void deletePushPackages(String lockId);

    /**
     * Returns the cached grant unless an update is forced, else queries it from the server.
     *
     * @param userId            User id.
     * @param grantId           Grant id.
     * @param forceUpdate       Query the server even if the grant is cached.
     * @param cancellationToken Cancellation token.
     * @return The grant, or null.
     */
    Promise<Grant> queryKeyGrantAsync(String userId, String grantId, boolean forceUpdate, CancellationToken cancellationToken);

    /**
     * @param user              User.
     * @param forceUpdate       Query the grants from the server even if they are cached.
     * @param cancellationToken Cancellation token.
     * @return The user's stored keys with their grants.
     */
    Promise<List<CachedKeyInformation>> queryLocalKeysAsync(User user, boolean forceUpdate, CancellationToken cancellationToken);

    /**
     * @param physicalLockId Physical lock id.
     * @return The lock type id from the cached grants, or null.
     */
    String getLockTypeIdFromKeyGrants(byte[] physicalLockId);

    /**
     * @param physicalLockId Physical lock id.
     * @return The lock type from the cached grants, or null.
     */
    LockType getLockTypeFromKeyGrant(byte[] physicalLockId);
}
