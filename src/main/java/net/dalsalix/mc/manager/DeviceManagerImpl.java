/*
 * Answers two questions about the device: whether the keyguard is locked, and what the app and
 * device identity are. The identity comes back as a HostConfigDto rebuilt on each call. It is
 * filled from the package manager, the injected build string, the config manager's id methods and
 * the Android build constants.
 */
package net.dalsalix.mc.manager;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import net.dalsalix.mc.model.HostConfigDto;
import net.dalsalix.mc.utils.Log;

public class DeviceManagerImpl implements AndroidDeviceManager {

    private static final String TAG = DeviceManagerImpl.class.getSimpleName();

    private final Application application;
    private final PreferencesManager preferencesManager;
    private final UserManager userManager;
    private final ConfigManager configManager;
    private final String buildString;

    public DeviceManagerImpl(
            Application application,
            PreferencesManager preferencesManager,
            UserManager userManager,
            ConfigManager configManager,
            String buildString) {

        this.application = application;
        this.preferencesManager = preferencesManager;
        this.userManager = userManager;
        this.configManager = configManager;
        this.buildString = buildString;
    }

    @Override
    public boolean isInLockScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as not locked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    @Override
    public HostConfigDto getHostConfig() {
        HostConfigDto hostConfig = new HostConfigDto();

        // Without package info the app version fields stay null.
        try {
            // Flag 0 requests only the basic package info, which is enough for the version fields.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            hostConfig.setAppVersionName(packageInfo.versionName);
            // The int versionCode is stored as text, so 42 becomes "42".
            hostConfig.setAppVersionCode(String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "reading package info failed", e);
        }

        hostConfig.setAppBuildString(buildString);
        // The id and the name both come from the injected config manager, not from this class.
        hostConfig.setDevId(configManager.getAndroidId());
        hostConfig.setDevName(configManager.getDeviceId());
        hostConfig.setDevAndroidRelease(Build.VERSION.RELEASE);
        // The SDK level is stored as text, so 28 becomes "28".
        hostConfig.setDevAndroidBuild(String.valueOf(Build.VERSION.SDK_INT));

        return hostConfig;
    }
}
