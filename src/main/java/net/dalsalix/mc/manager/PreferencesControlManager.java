/*
 * Declares a generic control surface for preferences: values are read and written, and actions
 * run, by string id, while the item list and a string change stream describe and track them.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem;
import net.dalsalix.mc.utils.Observable;

public interface PreferencesControlManager {
    Object getValue(String id);
    void setValue(String id, Object value);
    void executeAction(String id);

    PreferencesControlConfig getPreferencesConfig();
    Observable<String> getPreferencesChangedObservable();

    void addConfigItem(PreferenceItem pref);
}
