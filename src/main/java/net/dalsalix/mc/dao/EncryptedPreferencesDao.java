package net.dalsalix.mc.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * Implementation of the data store using JSON encoded AES encrypted Java preferences.
 * Please note that the key is not stored securely and can easily be extracted
 * from a user's device. Therefore, this implementation can be regarded
 * to be just marginally more secure than plain text.
 *
 * The encryption keys are computed from the hash of the preferences name
 * and the password.
 */
public class EncryptedPreferencesDao<T> implements Dao<T> {

    private static String encoding = "UTF-8";

    private final Context context;

    private final String prefsName;

    private final Class<T> type;

    private final SecretKey nameKey;

    private final SecretKey valueKey;

    /**
     * @param prefsName Prefix for all preference stores.
     * @param context Context for preference access.
     * @param type Stored type.
     * @param password Password for encrypting and decrypting the database contents.
     */
    public EncryptedPreferencesDao(Context context, String prefsName, Class<T> type, String password) {
        if (password == null) { throw new IllegalArgumentException();}
        // The encoded name goes into prefixes and file names, while key derivation below uses the
        // raw name.
        this.prefsName = Uri.encode(prefsName);
        this.context = context;
        this.type = type;
        // Keys depend on both the name and the password, so stores with different names get
        // different keys under the same password.
        SecretKey[] keys = deriveKeys(prefsName, password);
        this.nameKey = keys[0];
        this.valueKey = keys[1];
    }

    private SecretKey[] deriveKeys(String prefsName, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Example: for name "userE" the digest input is "pwd" + "userE" + password.
            digest.update(("pwd" + prefsName + password).getBytes(encoding));
            byte[] digestValue = digest.digest();

            // The 32-byte SHA-256 digest is split in two: bytes 0 to 15 form the name key and
            // bytes 16 to 31 the value key, both for AES-128.
            SecretKeySpec nameKey = new SecretKeySpec(digestValue, 0, 16, "AES");
            SecretKeySpec valueKey = new SecretKeySpec(digestValue, 16, 16, "AES");

            return new SecretKey[] {nameKey, valueKey};
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Computes the preference partition name based on owner id. */
    private String encryptedPrefsName(String partition) {
        // The file name holds the partition encrypted with the name key, so the same partition
        // always maps to the same file. A change to the key or the name moves every partition to a
        // new file.
        return "data_" + Uri.encode(encrypt(nameKey, prefsName, partition));
    }

    /** Creates a new cipher in {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}. */
    private Cipher createCipher(SecretKey key, int cipherMode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Every cipher uses the same IV, so equal input always gives equal output. Partition
            // file names and preference keys are recomputed for lookup and depend on this.
            cipher.init(cipherMode, key, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Returns the preferences for one partition. */
    private SharedPreferences prefs(String partition) {
        String name = encryptedPrefsName(partition);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Encrypts the preference key. */
    private String encryptPreferenceKey(String partition, String key) {
        // Deterministic encryption so the key can be looked up again.
        String prefix = prefsName + ";" + Uri.encode(partition) + ";";
        return encrypt(nameKey, prefix, key);
    }

    private String encryptValue(String partition, String key, String value) {
        // Bind the value to its partition and key.
        String prefix = buildKeyPrefix(partition, key);
        return encrypt(valueKey, prefix, value);
    }

    private String buildKeyPrefix(String partition, String key) {
        // Example: name "keyE", partition "u1" and key "k" give "keyE;u1;k;".
        return prefsName + ";" + Uri.encode(partition) + ";" + key + ";";
    }

    private String encrypt(SecretKey key, String prefix, String value) {
        try {
            Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
            byte[] result = cipher.doFinal((prefix + value).getBytes(encoding));
            // URL-safe Base64 without padding or wrapping avoids '+', '/', '=' and line breaks in
            // preference keys and file names.
            return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String decrypt(SecretKey key, String prefix, String encryptedValue) {
        try {
            Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);
            byte[] encoded = Base64.decode(encryptedValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] result = cipher.doFinal(encoded);
            String prefixedValue = new String(result, encoding);
            // A stored item moved to another partition or key still decrypts but carries the wrong
            // prefix, so it is rejected here.
            if (!prefixedValue.startsWith(prefix)) {
                throw new RuntimeException(); // Prefix does not match.
            }
            // Example: prefix "keyE;u1;k;" and plaintext "keyE;u1;k;{...}" return "{...}".
            return prefixedValue.substring(prefix.length());
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Decrypts the preference key. */
    private String decryptPreferenceKey(String partition, String encryptedKey) {
        String prefix = prefsName + ";" + Uri.encode(partition) + ";";
        return decrypt(nameKey, prefix, encryptedKey);
    }

    private String decryptValue(String partition, String key, String encryptedValue) {
        try{
            String prefix = buildKeyPrefix(partition, key);
            return decrypt(valueKey, prefix, encryptedValue);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public T get(String partition, String key) {
        Gson gson = GsonUtils.getInstance();
        String encryptedKey = encryptPreferenceKey(partition, key);
        // The lookup key is the encrypted form of the plain key, recomputed on every call.
        String encryptedValue = prefs(partition).getString(encryptedKey, null);
        if (encryptedValue == null) {
            return null;
        }
        return deserialize(gson, partition, key, encryptedValue);
    }

    /** Deserializes a json value. */
    private T deserialize(Gson gson, String partition, String key, String encryptedValue) {
        String value = decryptValue(partition, key, encryptedValue);
        if (value == null) {
            return null;
        }
        else {
            return gson.fromJson(value, type);
        }
    }

    @Override
    public void save(String partition, String key, T data) {
        String jsonData = GsonUtils.getInstance().toJson(data);
        String jsonDataEncrypted = encryptValue(partition, key, jsonData);
        SharedPreferences.Editor editor = prefs(partition).edit();
        editor.putString(encryptPreferenceKey(partition, key), jsonDataEncrypted);
        editor.commit();
    }

    @Override
    public void delete(String partition, String key) {
        SharedPreferences.Editor editor = prefs(partition).edit();
        editor.remove(encryptPreferenceKey(partition, key));
        editor.commit();
    }

    @Override
    public void deletePartition(String partition) {
        SharedPreferences.Editor editor = prefs(partition).edit();
        // Only the entries are cleared; the same file name is used again if the partition is
        // written later.
        editor.clear();
        editor.commit();
    }

    @Override
    public List<T> getAll(String partition) {
        Gson gson = GsonUtils.getInstance();
        Map<String, String> map = (Map)prefs(partition).getAll();
        List<T> result = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The key is decrypted first because the value's prefix needs the plain key.
            String key = decryptPreferenceKey(partition, entry.getKey());
            T value = deserialize(gson, partition, key, entry.getValue());
            result.add(value);
        }
        return result;
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        Map<String, String> map = (Map)prefs(partition).getAll();
        Set<String> result = new HashSet<>();
        for (String encryptedKey : map.keySet()) {
            // Any entry not written by save fails to decrypt and makes the whole call throw.
            String key = decryptPreferenceKey(partition, encryptedKey);
            result.add(key);
        }
        return result;
    }

    @Override
    public void upgrade(int oldVersion) {
        // NOP as no migration is required.
    }
}
