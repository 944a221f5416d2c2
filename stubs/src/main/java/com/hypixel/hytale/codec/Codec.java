// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.codec;

/** Reads a value from the text a page sends. */
public interface Codec<T> {
    Codec<String> STRING = text -> text;

    T decode(String text);
}
