/*
 * Builds two shared Gson instances that differ only in how byte arrays map to JSON strings, Base64
 * or hex; both share RFC date handling for Date fields. The default accessor and the
 * fromJson/toJson helpers use the Base64 instance. The hex one is reached only through
 * getInstance(true).
 */
package net.dalsalix.mc.rest;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.TkDateTimeUtils;

public class GsonUtils {

    /**
     * Both instances are created once at class load, and Gson instances are thread-safe, so they
     * are shared by all callers.
     */
    private static final Gson INSTANCE_B64 = createGson(false);
    private static final Gson INSTANCE_HEX = createGson(true);

    public static Gson getInstance() {
        return getInstance(false);
    }

    public static Gson getInstance(boolean hex) {
        return hex ? INSTANCE_HEX : INSTANCE_B64;
    }

    private static Gson createGson(boolean hex) {
        // The hex flag selects the byte-array adapter; everything else in the builder is identical
        // for both instances.
        Object byteArrayAdapter = hex
                ? new ByteArrayToHexTypeAdapter()
                : new ByteArrayToBase64TypeAdapter();

        // registerTypeHierarchyAdapter applies the byte-array adapter to byte[] wherever it
        // appears, while the Date adapter is bound to the exact Date type only.
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, byteArrayAdapter)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return getInstance().fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return getInstance().fromJson(json, type);
    }

    public static String toJson(Object object) {
        return getInstance().toJson(object);
    }

    private static class ByteArrayToBase64TypeAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // NO_WRAP means the encoded text has no line breaks, and the same flag is used for
            // decoding to match.
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }

    private static class ByteArrayToHexTypeAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // We have to remove white space, otherwise the hex parser will fail.
            return CodecUtils.parseFromHex(json.getAsString().replaceAll("\\s", ""));
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // Serialization emits plain hex from CodecUtils; deserialization above also tolerates
            // whitespace in the input.
            return new JsonPrimitive(CodecUtils.toHex(src));
        }
    }

    private static class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return null;
            }

            return new JsonPrimitive(TkDateTimeUtils.toRfcDate(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json == null) {
                return null;
            }

            String dateString = json.getAsString();
            if (dateString == null) {
                return null;
            }

            // Parsing is delegated to TkDateTimeUtils.parseRfcDate, the counterpart of the
            // toRfcDate call used when serializing.
            return TkDateTimeUtils.parseRfcDate(dateString);
        }
    }
}
