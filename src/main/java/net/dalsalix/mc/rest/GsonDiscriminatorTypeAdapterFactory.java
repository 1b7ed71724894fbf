/*
 * Gson factory that deserializes one exact base type polymorphically. It reads the JSON object,
 * extracts a discriminator string and hands the object to the adapter registered for that value.
 * Registrations are made through the chained add methods before the factory is given to Gson, and
 * writing always throws.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.utils.Func1;

/**
 * A Gson TypeAdapterFactory for simple discriminator-based polymorphic type deserialization.
 *
 * <p/>
 * <p/>
 * To use add this to your list of TypeAdapters:
 * <pre>
 * {@code
 * final TypeAdapterFactory adapter = new GsonDiscriminatorTypeAdapterFactory(Animal.class, "type")
 *   .add("dog", new TypeToken<Dog>(){})
 *   .add("cat", new TypeToken<Cat>(){});
 * }
 * </pre>
 * <p/>
 * It will then pick the subtype when deserializing based on the value of "type".
 * Serializing is not supported.
 */
public class GsonDiscriminatorTypeAdapterFactory implements TypeAdapterFactory
{

    /**
     * Stores adapter lookups rather than adapters, so each one is resolved from the Gson instance
     * that calls read.
     */
    private final Map<String, Func1<Gson, TypeAdapter<?>, RuntimeException>> subtypeAdaptersByDiscriminatorValue = new HashMap<>();

    private final Class<?> baseType;

    private final Func1<JsonObject, String, RuntimeException> discriminatorGetter;

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, Func1<JsonObject, String, RuntimeException> discriminatorGetter) {
        this.baseType = baseType;
        this.discriminatorGetter = discriminatorGetter;
    }

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, String discriminatorPropertyName) {
        // Gson's JsonObject.get returns null for an absent property, so a missing discriminator
        // makes this default getter throw a NullPointerException.
        this(baseType, json -> json.get(discriminatorPropertyName).getAsString());
    }

    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, final TypeToken<?> type) {
        // A repeated discriminator value replaces the earlier registration.
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue,
                                                gson -> gson.getAdapter(type));
        return this;
    }

    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, final Class<?> type) {
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue,
                                                gson -> gson.getAdapter(type));
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Only an exact match of the requested type is handled. Returning null tells Gson to try
        // other factories, so subclasses and parameterized forms of the base type fall through.
        if (!type.getType().equals(baseType)) {
            return null;
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement je = gson.getAdapter(JsonElement.class).read(in);
                // JSON null reads as null; any other non-object value makes getAsJsonObject throw.
                if (je.isJsonNull()) {
                    return null;
                }
                JsonObject jo = je.getAsJsonObject();
                String type = discriminatorGetter.invoke(jo);
                // A null discriminator, an unregistered value and a null adapter all yield null
                // instead of an error.
                if (type == null) {
                    return null;
                }

                Func1<Gson, TypeAdapter<?>, RuntimeException> delegate = subtypeAdaptersByDiscriminatorValue.get(type);
                if (delegate == null) {
                    return null;
                }

                TypeAdapter<?> a = delegate.invoke(gson);
                if (a == null) {
                    return null;
                }

                // The whole object, discriminator property included, is passed to the subtype
                // adapter.
                return (T) a.fromJsonTree(jo);
            }
        };
    }

}
