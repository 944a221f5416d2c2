// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** Argument types: how a word is read. */
public final class ArgTypes {
    public static final Function<String, String> STRING = word -> word;

    private ArgTypes() {}
}
