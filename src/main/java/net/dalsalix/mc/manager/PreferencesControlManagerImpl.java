/*
 * Exposes a registry of typed preference items over PreferencesManagerImpl's string store,
 * converting values to and from text and running each item's optional callback. Items are kept by
 * id in registration order. getValue reads the stored string and parses it by the item's type.
 * setValue writes the value's text form, then invokes the item's callback. Change notifications
 * come straight from the underlying store.
 */
package net.dalsalix.mc.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dalsalix.mc.TapkeyServiceFactory;
import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItemType;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;

public class PreferencesControlManagerImpl implements PreferencesControlManager {
    private static final String TAG = PreferencesControlManagerImpl.class.getSimpleName();
    private final PreferencesManagerImpl preferencesManager;
    /**
     * Registration order is what getPreferencesConfig lists; registering an existing id replaces
     * the item but keeps its original position.
     */
    private final Map<String, PreferenceItem> itemsById = new LinkedHashMap<>();
    
    public PreferencesControlManagerImpl(PreferencesManagerImpl preferencesManager) {
        this.preferencesManager = preferencesManager;
    }

    public void initializeDefaultConfigItems(TapkeyServiceFactory serviceFactory) {
        // These ids equal the PreferencesManager key strings, so the controls read and write the
        // same entries as the typed getters and setters.
        addConfigItem(new PreferenceItem("firmware_release_level", "FW release level", PreferencesControlConfig.PreferenceItemType.Integer));
        addConfigItem(new PreferenceItem("firmware_downgrade_supported", "Offer FW downgrade", PreferencesControlConfig.PreferenceItemType.Boolean));
        addConfigItem(new PreferenceItem("test_mode", "Test Endpoint", PreferencesControlConfig.PreferenceItemType.Boolean));
        addConfigItem(new PreferenceItem("unlock_duration", "Unlock duration [s]", PreferencesControlConfig.PreferenceItemType.Integer));
        addConfigItem(new PreferenceItem("ble_lock_cache_duration", "BLE lock cache duration [s]", PreferencesControlConfig.PreferenceItemType.Integer));
        addConfigItem(new PreferenceItem("remote_cards_editable", "Remote cards editable", PreferencesControlConfig.PreferenceItemType.Boolean));
        addConfigItem(new PreferenceItem("action/reset", "Reset to defaults", PreferencesControlConfig.PreferenceItemType.Action, o -> {
            resetToDefaults();
        }));

        // The cookie-clearing action is registered only when the factory returns a cookie manager.
        CookieManager cm = serviceFactory.getCookieManager();
        if (cm != null) {
            addConfigItem(new PreferenceItem("action/clear_cookies", "Clear cookies", PreferencesControlConfig.PreferenceItemType.Action, o -> {
                cm.removeAll();
            }));
        }
    }

    private void resetToDefaults() {
        // Writes null for each non-action item: null is stored, each item's callback runs with
        // null, and observers get one notification per key.
        for (PreferenceItem item : itemsById.values()) {
            if (item.getType() == PreferenceItemType.Action) {
                continue;
            }
            setValue(item.getId(), null);
        }
    }


    public void addConfigItem(PreferenceItem pref) {
        // The item must be stored before the getValue call below, since getValue throws for
        // unknown ids.
        itemsById.put(pref.getId(), pref);

        // A non-action item with a callback has it invoked right away with the currently stored
        // value, so the callback starts in step with persisted state.
        if (pref.getType() != PreferenceItemType.Action && pref.getAction() != null) {
            pref.getAction().invoke(getValue(pref.getId()));
        }
    }

    public PreferencesControlConfig getPreferencesConfig() {
        // Builds a new list on each call, so later registrations do not alter a config already
        // returned; the item objects themselves are shared.
        return new PreferencesControlConfig(new ArrayList<>(itemsById.values()));
    }

    @Override
    public Observable<String> getPreferencesChangedObservable() {
        return preferencesManager.getPreferencesChangedObservable();
    }

    public Object getValue(String id) {
        PreferenceItem item = itemsById.get(id);
        if (item == null) {
            throw new IllegalArgumentException("Cannot find item with id " + id);
        }

        // A missing entry yields null for every item type, before any parsing happens.
        String strValue = preferencesManager.getValue(item.getId());
        Object value = parseValue(strValue, item.getType());
        Log.i(TAG, "preference control value get ("
                + id + "): "
                + value + " ["
                + (value == null ? "" : value.getClass().getSimpleName())
                + "]");
        return value;
    }

    private static Object parseValue(String value, final PreferenceItemType type) {
        if (value == null) {
            return null;
        }

        // Boolean reads "true" in any case as true and anything else as false; Integer reads "" (what
        // the typed setters store for null) as null, and other non-numeric text throws
        // NumberFormatException; Action items fall through and throw.
        switch (type) {
            case Boolean:
                return Boolean.parseBoolean(value); //Can return false if parsing fails
            case Integer:
                return "".equals(value) ? null : Integer.parseInt(value);
            case String:
                return value;
        }

        throw new IllegalArgumentException("Unknown value type " + type);
    }

    public void setValue(String id, Object value) {
        PreferenceItem item = itemsById.get(id);
        if (item == null) {
            throw new IllegalArgumentException();
        }

        Log.i(TAG, "preference control value set ("
                + id + "): "
                + value + " ["
                + (value == null ? "" : value.getClass().getSimpleName())
                + "]");

        // Integer 30 is stored as "30" and Boolean true as "true"; null is stored as null rather
        // than the "" the typed integer setters write, and parseValue reads both as null.
        String strValue = value == null ? null : value.toString();
        preferencesManager.setValue(id, strValue);

        // The callback runs after the write and the change notification, with the original object
        // rather than its text; action items are treated the same way here.
        if (item.getAction() != null) {
            item.getAction().invoke(value);
        }
    }

    public void executeAction(String id) {
        Log.i(TAG, "executing action " + id);
        PreferenceItem item = itemsById.get(id);
        if (item == null) {
            throw new IllegalArgumentException("unknown action " + id);
        }

        if (item.getType() != PreferenceItemType.Action) {
            throw new IllegalArgumentException("not an action: " + id);
        }

        // Here the callback receives null.
        item.getAction().invoke(null);
    }
}
