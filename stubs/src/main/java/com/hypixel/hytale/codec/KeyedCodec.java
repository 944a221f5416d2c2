// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.codec;

/** A codec for the value under one key. */
public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec, boolean optional) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public T decode(String text) { return codec.decode(text); }
}
