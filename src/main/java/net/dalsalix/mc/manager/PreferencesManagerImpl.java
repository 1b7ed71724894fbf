/*
 * Stores every preference as text through the data context's preferences DAO and announces each
 * write on an observer subject. Global settings are saved under the empty-string subject, and the
 * current owner id under the user id passed in. Each setter saves first and then emits the key
 * that changed. Booleans are kept as "true"/"false", integers as decimal text with "" meaning
 * unset, and the last reported log as formatted text. Getters convert back and apply their own
 * defaults.
 */
package net.dalsalix.mc.manager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

public class PreferencesManagerImpl implements PreferencesManager {
    private static final String TAG = PreferencesManagerImpl.class.getSimpleName();
    private final DataContext dataContext;
    /**
     * Observers receive only the changed key and must re-read the value themselves.
     */
    private final ObserverSubject<String> observerSubject = new ObserverSubject<>();
    private final SimpleDateFormat dateFormat;

    public PreferencesManagerImpl(DataContext dataContext) {
        this.dataContext = dataContext;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /*
     * Welcome screen preferences
     */

    public boolean showWelcomeScreen() {
        // Defaults to true: only an exact "false" hides the screen, so a missing entry or any
        // other text shows it.
        return !"false".equals(dataContext.getPreferencesDao().get("", KEY_SHOW_WELCOME_SCREEN));
    }

    public void setShowWelcomeScreen(boolean value) {
        dataContext.getPreferencesDao().save("", KEY_SHOW_WELCOME_SCREEN, "" + value);

        Log.d(TAG, "'show welcome screen' was set to " + value);
        observerSubject.invoke(KEY_SHOW_WELCOME_SCREEN);
    }

    /*
     * Reported log and device string preferences
     */

    public void setLastReportedLog(Date date) {
        dataContext.getPreferencesDao().save("", KEY_LAST_REPORTED_LOG, dateFormat.format(date));
        observerSubject.invoke(KEY_LAST_REPORTED_LOG);
    }

    public Date getLastReportedLog() {
        String value = dataContext.getPreferencesDao().get("", KEY_LAST_REPORTED_LOG);

        try {
            // A missing entry, or text that does not match the formatter's pattern, yields null
            // instead of an exception.
            return value == null ? null : dateFormat.parse(value);
        } catch (ParseException ex) {
            return null;
        }
    }

    public void setDeviceString(String value) {
        dataContext.getPreferencesDao().save("", KEY_DEVICE_STRING, value);
        observerSubject.invoke(KEY_DEVICE_STRING);
    }

    public String getDeviceString() {
        String value = dataContext.getPreferencesDao().get("", KEY_DEVICE_STRING);
        // A missing device string reads as empty text, never null.
        return value == null ? "" : value;
    }

    /*
     * Misc preferences
     */

    public boolean isTestMode() {
        // Unlike the welcome-screen flag, this defaults to false: only an exact "true" enables it.
        // The downgrade and remote-cards flags follow the same rule.
        return "true".equals(dataContext.getPreferencesDao().get("", KEY_TEST_MODE));
    }

    public void setTestMode(boolean testMode) {
        dataContext.getPreferencesDao().save("", KEY_TEST_MODE, "" + testMode);

        Log.d(TAG, "'test mode' was set to " + testMode);
        observerSubject.invoke(KEY_TEST_MODE);
    }

    public Observable<String> getPreferencesChangedObservable() {
        return observerSubject.getObservable();
    }

    public Integer getUnlockDuration() {
        String value = dataContext.getPreferencesDao().get("", KEY_UNLOCK_DURATION);
        // A missing entry or "" reads as null (unset); other non-numeric text makes
        // Integer.parseInt throw NumberFormatException. The firmware-level and BLE-cache getters
        // below behave the same way.
        return (value == null || "".equals(value)) ? null : Integer.parseInt(value);
    }

    public void setUnlockDuration(Integer value) {
        // null is saved as "" so the getter above reads it back as null; 30 is saved as "30".
        dataContext.getPreferencesDao().save("", KEY_UNLOCK_DURATION, value == null ? "" : value.toString());
        observerSubject.invoke(KEY_UNLOCK_DURATION);
    }

    public Integer getFirmwareReleaseLevel() {
        String value = dataContext.getPreferencesDao().get("", KEY_FIRMWARE_RELEASE_LEVEL);
        return (value == null || "".equals(value)) ? null : Integer.parseInt(value);
    }

    public void setFirmwareReleaseLevel(Integer value) {
        dataContext.getPreferencesDao().save("", KEY_FIRMWARE_RELEASE_LEVEL, value == null ? "" : value.toString());
        observerSubject.invoke(KEY_FIRMWARE_RELEASE_LEVEL);
    }

    public boolean isFirmwareDowngradeSupported() {
        return "true".equals(dataContext.getPreferencesDao().get("", KEY_FIRMWARE_DOWNGRADE_SUPPORTED));
    }

    public void setFirmwareDowngradeSupported(boolean value) {
        dataContext.getPreferencesDao().save("", KEY_FIRMWARE_DOWNGRADE_SUPPORTED, "" + value);
        observerSubject.invoke(KEY_FIRMWARE_DOWNGRADE_SUPPORTED);
    }

    public Integer getBleLockCacheTime() {
        String value = dataContext.getPreferencesDao().get("", KEY_BLE_LOCK_CACHE_DURATION);
        return (value == null || "".equals(value)) ? null : Integer.parseInt(value);
    }

    public void setBleLockCacheTime(Integer value) {
        dataContext.getPreferencesDao().save("", KEY_BLE_LOCK_CACHE_DURATION, value == null ? "" : value.toString());
        observerSubject.invoke(KEY_BLE_LOCK_CACHE_DURATION);
    }

    public String getCurrentUserId() {
        return dataContext.getPreferencesDao().get("", KEY_CURRENT_USER_ID);
    }

    public void setCurrentUserId(String value) {
        dataContext.getPreferencesDao().save("", KEY_CURRENT_USER_ID, value);
        observerSubject.invoke(KEY_CURRENT_USER_ID);
    }

    public String getCurrentOwnerId(final String userId) {
        // Looked up with the user id as the subject, so each user keeps a separate owner.
        return dataContext.getPreferencesDao().get(userId, KEY_CURRENT_OWNER_ID);
    }

    public void setCurrentOwnerId(final String userId, final String ownerId) {
        dataContext.getPreferencesDao().save(userId, KEY_CURRENT_OWNER_ID, ownerId);
        // The notification carries only the key, not the user id, so observers cannot tell whose
        // owner changed.
        observerSubject.invoke(KEY_CURRENT_OWNER_ID);
    }

    public void setRemoteCardsEditable(boolean value) {
        dataContext.getPreferencesDao().save("", KEY_REMOTE_CARDS_EDITABLE, "" + value);
        observerSubject.invoke(KEY_REMOTE_CARDS_EDITABLE);
    }

    public boolean getRemoteCardsEditable() {
        return "true".equals(dataContext.getPreferencesDao().get("", KEY_REMOTE_CARDS_EDITABLE));
    }

    /**
     * Package-private raw write used by PreferencesControlManagerImpl; it saves the text exactly
     * as given, null included, and notifies with the key.
     */
    void setValue(String key, String value) {
        dataContext.getPreferencesDao().save("", key, value);
        observerSubject.invoke(key);
    }

    public String getValue(String key) {
        // Reads only the global subject, so per-user entries such as the owner id cannot be
        // reached through this method.
        return dataContext.getPreferencesDao().get("", key);
    }
}
