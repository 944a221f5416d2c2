// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes key/value data into a new object, one setter a key; keys that are missing keep the object's default. */
public final class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final Map<String, BiConsumer<T, String>> fields;

    private BuilderCodec(Supplier<T> factory, Map<String, BiConsumer<T, String>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        data.forEach((key, text) -> {
            BiConsumer<T, String> field = fields.get(key);
            if (field != null) field.accept(value, text);
        });
        return value;
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final Map<String, BiConsumer<T, String>> fields = new HashMap<>();

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> Field append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new Field(codec.getKey(), (value, text) -> setter.accept(value, codec.decode(text)));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, Map.copyOf(fields)); }

        public final class Field {
            private final String key;
            private final BiConsumer<T, String> setter;

            private Field(String key, BiConsumer<T, String> setter) {
                this.key = key;
                this.setter = setter;
            }

            public Builder<T> add() {
                fields.put(key, setter);
                return Builder.this;
            }
        }
    }
}
