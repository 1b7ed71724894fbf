/*
 * Keeps per-user settings as JSON strings in a DAO partition keyed by user id, with one setting id
 * per setting. The constructor builds two settings: a map of booleans that defaults to an empty
 * map, and a list of owners with no default. Each setting decodes with Gson on read. Each write
 * saves the value and then notifies that user's observers with a (new, old) tuple. When the user
 * manager reports a logoff, the user's whole partition is deleted.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.model.OwnerExtended;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.mc.utils.Tuple;

public class UserSettingsImpl implements UserSettings {

    private static final String SETTING_ID__MANAGES_LOCKS = "manages_owner_locks";
    private static final String SETTING_ID__OWNER_LIST = "owner_list";

    private final Dao<String> userSettingsDao;

    private final UserSetting<Map<String, Boolean>> manageLocksUserSetting;
    private final UserSetting<List<OwnerExtended>> ownerList;

    public UserSettingsImpl(DataContext dataContext, UserManager userManager) {
        this.userSettingsDao = dataContext.getUserSettingsDao();

        // The TypeToken keeps the generic type so Gson can rebuild a Map<String, Boolean>. An
        // unset value reads as a fresh copy of this empty map, so no two users share one object.
        this.manageLocksUserSetting = new UserSettingImpl<>(dataContext.getUserSettingsDao(), SETTING_ID__MANAGES_LOCKS, new TypeToken<Map<String, Boolean>>() {}.getType(), new HashMap<>());
        // With a null default, get returns null for a user who never saved an owner list.
        this.ownerList = new UserSettingImpl<>(dataContext.getUserSettingsDao(), SETTING_ID__OWNER_LIST, new TypeToken<List<OwnerExtended>>() {}.getType(), null);

        // Logging off discards everything stored under the user's id. The next get then falls back
        // to the defaults.
        userManager.getLogoffObservable().addObserver((user) -> clearSettingsWithUser(user));
    }

    public void clearSettingsWithUser(User user) {
        clearSettings(user.getId());
    }

    @Override
    public void clearSettings(String userId) {
        // Both settings live in the partition keyed by userId, so deleting it clears them
        // together.
        this.userSettingsDao.deletePartition(userId);
    }

    @Override
    public UserSetting<Map<String, Boolean>> getManagesLocksSetting() {
        return this.manageLocksUserSetting;
    }

    @Override
    public UserSetting<List<OwnerExtended>> getOwnerList() {
        return ownerList;
    }

    /**
     * Exactly one of clazz and type is non-null, depending on which constructor built the
     * instance. Both constructors in use here pass a Type.
     */
    private static class UserSettingImpl<TVal> implements UserSetting<TVal> {

        private final Dao<String> userSettingsDao;
        private final String settingsId;
        private final Class<TVal> clazz;
        private final Type type;
        private final TVal defaultValue;

        /**
         * Holds one subject per user id, created on first use by getObserverSubject, so observers
         * of different users are kept apart.
         */
        private final Map<String, ObserverSubject<Tuple<TVal, TVal>>> observerSubjectMap = new HashMap<>();

        private UserSettingImpl(Dao<String> userSettingsDao, String settingsId, Class<TVal> clazz, TVal defaultValue) {
            this.userSettingsDao = userSettingsDao;
            this.settingsId = settingsId;
            this.clazz = clazz;
            this.type = null;
            this.defaultValue = defaultValue;
        }

        private UserSettingImpl(Dao<String> userSettingsDao, String settingsId, Type type, TVal defaultValue) {
            this.userSettingsDao = userSettingsDao;
            this.settingsId = settingsId;
            this.clazz = null;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        @Override
        public TVal get(String userId) {
            String json = this.userSettingsDao.get(userId, settingsId);
            if (json == null) {
                if (defaultValue == null) {
                    return null;
                }
                // A copy, so that changing what one user reads does not change another's default.
                json = GsonUtils.toJson(defaultValue);
            }

            // A null type means the Class constructor was used, so clazz is the decoding target.
            if (this.type == null) {
                return GsonUtils.fromJson(json, clazz);
            }
            else  {
                return GsonUtils.fromJson(json, type);
            }
        }

        @Override
        public void set(String userId, TVal value) {
            // The old value is read before saving, or the tuple would carry the new value twice.
            // For an unset map this is a fresh empty map; for the owner list it is null.
            TVal oldValue = get(userId);
            String json = GsonUtils.toJson(value);

            this.userSettingsDao.save(userId, this.settingsId, json);

            // The tuple holds the new value first and the old one second.
            getObserverSubject(userId).invoke(new Tuple<>(value, oldValue));
        }

        @Override
        public Observable<Tuple<TVal, TVal>> getObservable(String userId) {
            return getObserverSubject(userId).getObservable();
        }

        @Override
        public Tuple<Type, Class<TVal>> getSettingClassType() {
            return new Tuple(type, clazz);
        }

        private ObserverSubject<Tuple<TVal, TVal>> getObserverSubject(String userId) {
            // The subject is created even when only observing, so an observer added before any set
            // still receives later changes.
            if (!this.observerSubjectMap.containsKey(userId)) {
                this.observerSubjectMap.put(userId, new ObserverSubject<>());
            }
            return this.observerSubjectMap.get(userId);
        }
    }
}
