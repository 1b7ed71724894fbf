package net.dalsalix.mc.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * Implementation of the data store using JSON encoded Java preferences.
 * All data is stored as plain text.
 *
 * Rely on the Android ACL to protect the information.
 */
public class PlainPreferencesDao<T> implements Dao<T> {

    private static String encoding = "UTF-8";

    private final String prefsName;

    private final Context context;

    private final Class<T> type;

    /**
     * @param prefsName Prefix for all preference stores.
     * @param context Context for preference access.
     * @param type Stored type.
     */
    public PlainPreferencesDao(Context context, String prefsName, Class<T> type) {
        this.prefsName = prefsName;
        this.context = context;
        this.type = type;
    }

    /** Computes the preference partition name based on owner id. */
    private String prefsNameFor(String partition) {
        // Each partition is its own preference file. Example: name "config" with partition ""
        // gives "config-". Encoding keeps '/' and other reserved characters out of the file name.
        return prefsName + "-" + Uri.encode(partition);
    }

    /** Returns the preferences for one partition. */
    private SharedPreferences prefs(String partition) {
        String name = prefsNameFor(partition);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public T get(String partition, String key) {
        Gson gson = GsonUtils.getInstance();
        // A missing key gives null, which deserialize passes on as a null item.
        String encoded = prefs(partition).getString(key, null);
        return deserialize(gson, encoded);
    }

    /** Deserializes a json value. */
    private T deserialize(Gson gson, String encoded) {
        if (encoded == null) {
            return null;
        }
        else {
            return gson.fromJson(encoded, type);
        }
    }

    @Override
    public void save(String partition, String key, T data) {
        String jsonData = GsonUtils.getInstance().toJson(data);
        SharedPreferences.Editor editor = prefs(partition).edit();
        editor.putString(key, jsonData);
        // commit writes synchronously, so the data is stored when save returns.
        editor.commit();
    }

    @Override
    public void delete(String partition, String key) {
        SharedPreferences.Editor editor = prefs(partition).edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public void deletePartition(String partition) {
        SharedPreferences.Editor editor = prefs(partition).edit();
        // Removes every entry in the partition's file.
        editor.clear();
        editor.commit();
    }

    @Override
    public List<T> getAll(String partition) {
        Gson gson = GsonUtils.getInstance();
        // The raw cast assumes every stored value is a String. That holds as long as only save
        // writes to these files.
        Map<String, String> map = (Map)prefs(partition).getAll();
        List<T> result = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The order of results follows the preference map and is not defined.
            T value = deserialize(gson, entry.getValue());
            result.add(value);
        }
        return result;
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        Map<String, String> map = (Map)prefs(partition).getAll();
        return new HashSet<>(map.keySet());
    }

    @Override
    public void upgrade(int oldVersion) {
        // NOP as no migration is required from Preferences to Preferences.
    }
}
