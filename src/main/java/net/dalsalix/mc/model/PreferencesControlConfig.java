/*
 * Describes a preferences screen as a list of items, each with an id, a display name, a value type
 * and an optional action. The config keeps the list it is given and returns that same list object.
 * Items cannot be changed once built.
 */
package net.dalsalix.mc.model;

import java.util.List;

import net.dalsalix.mc.utils.Action1;

public class PreferencesControlConfig {

    public PreferencesControlConfig(List<PreferenceItem> items)
    {
        this.items = items;
    }

    private final List<PreferenceItem> items;

    public List<PreferenceItem> getItems()
    {
        return items;
    }

    /**
     * Constant names match wrapper type names, but code refers to them as
     * PreferenceItemType.Boolean and so on, not as the java.lang types.
     */
    public enum PreferenceItemType
    {
        Action,
        Boolean,
        Integer,
        String
    }

    public static class PreferenceItem
    {
        private final String id;
        private final String name;
        private final PreferenceItemType type;
        private final Action1<Object, RuntimeException> action;

        /**
         * Leaves action null, so callers of getAction must handle null for items built this way.
         */
        public PreferenceItem(final String id, final String name, final PreferenceItemType type) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = null;
        }

        public PreferenceItem(final String id,
                              final String name,
                              final PreferenceItemType type,
                              final Action1<Object, RuntimeException> action)
        {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = action;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public PreferenceItemType getType() {
            return type;
        }

        public Action1<Object, RuntimeException> getAction() {
            return action;
        }
    }
}
