/*
 * Declares typed access to the stored preferences, the key strings they are saved under, and a
 * stream of change notifications. Most settings are global, while the current owner id is kept
 * separately for each user id. getValue gives the raw stored text for any key and leaves parsing
 * to the caller.
 */
package net.dalsalix.mc.manager;

import java.util.Date;

import net.dalsalix.mc.utils.Observable;

public interface PreferencesManager {
    // Keys of preferences
    String KEY_TEST_MODE = "test_mode";
    String KEY_UNLOCK_DURATION = "unlock_duration";
    String KEY_FIRMWARE_RELEASE_LEVEL = "firmware_release_level";
    String KEY_FIRMWARE_DOWNGRADE_SUPPORTED = "firmware_downgrade_supported";
    String KEY_BLE_LOCK_CACHE_DURATION = "ble_lock_cache_duration";
    String KEY_SHOW_WELCOME_SCREEN = "show_welcome_screen";
    String KEY_LAST_REPORTED_LOG = "last_reported_log";
    String KEY_DEVICE_STRING = "device_string";
    String KEY_CURRENT_USER_ID = "current_user_id";
    String KEY_CURRENT_OWNER_ID = "current_owner_id";
    String KEY_REMOTE_CARDS_EDITABLE = "remote_cards_editable";

    boolean showWelcomeScreen();
    void setShowWelcomeScreen(boolean value);

    void setLastReportedLog(Date date);
    Date getLastReportedLog();

    void setDeviceString(String value);
    String getDeviceString();

    boolean isTestMode();
    void setTestMode(boolean testMode);

    /**
     * In PreferencesManagerImpl, this emits the key of each preference right after it is written.
     */
    Observable<String> getPreferencesChangedObservable();

    Integer getUnlockDuration();
    void setUnlockDuration(Integer value);

    Integer getFirmwareReleaseLevel();
    void setFirmwareReleaseLevel(Integer value);

    boolean isFirmwareDowngradeSupported();
    void setFirmwareDowngradeSupported(boolean value);

    Integer getBleLockCacheTime();
    void setBleLockCacheTime(Integer value);

    String getCurrentUserId();
    void setCurrentUserId(String currentUserId);

    /**
     * Owner ids are scoped to the given user, unlike the other settings, which are global.
     */
    String getCurrentOwnerId(String userId);
    void setCurrentOwnerId(String userId, String currentOwnerId);

    String getValue(String key);

    void setRemoteCardsEditable(boolean remoteCardsEditable);
    boolean getRemoteCardsEditable();
}
