/*
 * Declares user settings kept per subject id, which can be cleared per subject; each UserSetting
 * gets and sets a typed value, exposes an observable of value pairs, and reports its Type and
 * Class.
 */
package net.dalsalix.mc.manager;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.OwnerExtended;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.Tuple;

public interface UserSettings
{
    void clearSettings(String subjectId);

    UserSetting<Map<String, Boolean>> getManagesLocksSetting();

    UserSetting<List<OwnerExtended>> getOwnerList();

    interface UserSetting<TVal>
    {
        TVal get(String subjectId);

        void set(String subjectId, TVal value);

        Observable<Tuple<TVal, TVal>> getObservable(String subjectId);

        Tuple<Type, Class<TVal>> getSettingClassType();
    }
}
